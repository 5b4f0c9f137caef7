/*
 * Calls the API's reboot endpoint, sending an empty map as the request body.
 */
package sk.privelix.reg

internal suspend fun HeatApi.sendReboot() { reboot(emptyMap()) }
