/*
 * Sends hysteresis through deliver, then refetches config whatever deliver returns.
 */
package sk.privelix.reg

/** Uložiť hysteréziu. */
suspend fun HeatModel.saveHysteresisConfig(value: Double) {
    val body = mapOf("hysteresis" to value)
    deliver("/api/config", body) { it.config(body) }
    fetchConfig()
}
