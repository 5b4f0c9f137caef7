/*
 * Calls startScan with an empty map and returns its result.
 */
package sk.privelix.reg

suspend fun HeatApi.startScanCall() = startScan(emptyMap())
