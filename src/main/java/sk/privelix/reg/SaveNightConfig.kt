/*
 * Clamps day/night schedule minutes to 0..1439 and drops to 0..15, sends them through deliver,
 * refetching config only on a true result.
 */
package sk.privelix.reg

/** Uložiť nastavenia denný/nočný režim. */
suspend fun HeatModel.saveNightConfig(
    on: Boolean, dayMin: Int, nightMin: Int, drop: Double, dayDrop: Double
) {
    val body = mapOf(
        "night_on" to on,
        "day_min" to dayMin.coerceIn(0, 1439),
        "night_min" to nightMin.coerceIn(0, 1439),
        "night_drop" to drop.coerceIn(0.0, 15.0),
        "day_drop" to dayDrop.coerceIn(0.0, 15.0)
    )
    if (deliver("/api/config", body) { it.config(body) }) fetchConfig()
}
