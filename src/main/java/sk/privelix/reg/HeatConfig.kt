/*
 * Holds a group of heating settings as one immutable value, with a default for every parameter, so
 * callers can name only the values they change and derive variants with copy.
 */
package sk.privelix.reg

/**
 * The five list parameters default to null rather than to empty lists, so any reader must handle
 * their absence; the default 604800 equals seven days counted in seconds.
 */
data class HeatConfig(
    val hysteresis: Double = 1.0,
    val summer_c: Double = 18.0,
    val frost_out_c: Double = -15.0,
    val frost_ret_c: Double = 5.0,
    val summer_enable: Boolean = true,
    val eq_linked: Boolean = true,
    val slope: List<Double>? = null,
    val shift: List<Double>? = null,
    val t_ref: List<Double>? = null,
    val eq_min: List<Double>? = null,
    val eq_max: List<Double>? = null,
    val legionella_epoch: Long = 0L,
    val legionella_period_s: Long = 604800L,
    val legionella_on: Boolean = false,
    val legionella_min: Int = 0,
    val night_on: Boolean = false,
    val day_min: Int = 0,
    val night_min: Int = 0,
    val night_drop: Double = 0.0,
    val day_drop: Double = 0.0,
)
