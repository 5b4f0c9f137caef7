/*
 * Clamps anti-legionella settings, sends them through deliver, and refetches config only if
 * deliver returns true.
 */
package sk.privelix.reg

/** Uložiť anti-legionella nastavenia. */
suspend fun HeatModel.saveLegionellaConfig(on: Boolean, minute: Int, days: Int) {
    val body = mapOf(
        "legionella_on" to on,
        "legionella_min" to minute.coerceIn(0, 1439),
        // perióda v sekundách
        "legionella_period_s" to days.coerceIn(1, 30) * 86400
    )
    if (deliver("/api/config", body) { it.config(body) }) fetchConfig()
}
