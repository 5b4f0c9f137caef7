/*
 * Holds one device status snapshot. Every field has a default, so SystemInfo() builds with no
 * arguments, and logs alone defaults to null rather than an empty list.
 */
package sk.privelix.reg

data class SystemInfo(
    val fw: String = "",
    val id: String = "",
    val uptime: Long = 0,
    val heap: Long = 0,
    val min_heap: Long = 0,
    val rssi: Int = 0,
    val reset: String = "",
    val time_valid: Boolean = false,
    val ip: String = "",
    val logs: List<SysLog>? = null
)
