/*
 * Holds Wi-Fi state as strings, with sta defaulting to false.
 */
package sk.privelix.reg

data class Wifi(val phase: String = "", val detail: String = "", val ip: String = "", val sta: Boolean = false)
