/*
 * Holds heat pump status and switching thresholds; every field has a default value.
 */
package sk.privelix.reg

data class HeatPump(
    val enabled: Boolean = false,
    val on: Boolean = false,
    val state: String = "",
    val reason: String = "",
    val on_below: Double = 35.0,
    val off_above: Double = 45.0,
    val min_on_s: Int = 300,
    val min_off_s: Int = 300,
)
