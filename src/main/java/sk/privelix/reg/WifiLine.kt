package sk.privelix.reg

/** One line on the unit's Wi-Fi: phase and detail, its address and the signal. */
internal fun wifiLine(wifi: Wifi?, ip: String, rssi: Int): String {
    if (wifi == null) return "Wi-Fi jednotky: neznáme"
    val addr = wifi.ip.ifBlank { ip }
    return "Wi-Fi jednotky: ${wifi.phase}" + (if (wifi.detail.isNotBlank()) " (${wifi.detail})" else "") +
        (if (addr.isNotBlank()) " · $addr" else "") + (if (rssi != 0) " · $rssi dBm" else "")
}
