/*
 * Holds one circuit's setpoints, readings, pump and valve state; its snake_case names serve as
 * keys directly, because Gson maps fields by name.
 */
package sk.privelix.reg

data class Circuit(
    val n: Int = 0,
    val enabled: Boolean = false,
    val setpoint: Double = 30.0,
    val setpoint_eff: Double = 30.0,
    val return_c: Double = 0.0,
    val return_ok: Boolean = false,
    val pump: Boolean = false,
    val state: String = "",
    val reason: String = "",
    val eq_fallback: Boolean = false,
    val min_on_s: Int = 60,
    val min_off_s: Int = 60,
    val name: String? = null,
    val supply_c: Double = 0.0,
    val supply_ok: Boolean = false,
    val valve_pct: Double? = null,
    val valve: String? = null
)
