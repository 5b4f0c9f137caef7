/*
 * One scanned network: its SSID, signal strength and whether it is open.
 */
package sk.privelix.reg

data class ScanNet(val ssid: String = "", val rssi: Int = 0, val open: Boolean = false)
