package sk.privelix.reg

/** Minimálny chod/stoj čerpadla okruhu v minútach (1..60); na ESP sa posielajú sekundy. */
suspend fun HeatModel.circuitTimes(minOnMin: Int, minOffMin: Int, enabled: Boolean, setpoint: Double, n: Int) {
    // Clamped to 1..60 minutes before converting to seconds, so 0 sends 60 s and 90 sends 3600 s.
    val onS = minOnMin.coerceIn(1, 60) * 60
    val offS = minOffMin.coerceIn(1, 60) * 60
    val body = mapOf<String, Any?>(
        "enabled" to enabled,
        "setpoint" to setpoint,
        "pump_min_on_s" to onS,
        "pump_min_off_s" to offS,
    )
    deliver("/api/circuit/$n", body) { it.heatModelCircuitTimesApi(n, body) }
}
