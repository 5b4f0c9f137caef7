/*
 * Holds one status snapshot as an immutable data class, with nested parts kept in their own types.
 */
package sk.privelix.reg

/**
 * Every property has a default, so Status() needs no arguments: api is 1, nullable fields are
 * null, and the rest are zero, empty or false.
 */
data class Status(
    val api: Int = 1,
    val fw: String = "",
    val id: String = "",
    val uptime: Long = 0,
    val heap: Long = 0,
    val min_heap: Long = 0,
    val rssi: Int = 0,
    val sys: String = "",
    val source: Source? = null,
    val regulation: String = "",
    val regulation_live: Boolean = false,
    val outdoor: Temp? = null,
    val tank: Temp? = null,
    val circuits: List<Circuit>? = null,
    val heatpump: HeatPump? = null,
    val relays: List<Boolean>? = null,
    val spiral: String? = null,
    val wifi: Wifi? = null,
    val faults: List<String>? = null,
    val time_valid: Boolean = false,
    val reset: String = "",
    val legionella_epoch: Long = 0,
    val legionella_period_s: Long = 0,
    val legionella_on: Boolean = false,
    val legionella_min: Int = 0,
    val uk_regime: String? = null,
    val cloud: CloudInfo? = null,
)
