/*
 * Sends the heat pump settings to /api/heatpump through the model's delivery, with both minimum
 * run times converted from minutes to seconds.
 */
package sk.privelix.reg

suspend fun heatpumpDelivery(model: HeatModel, minOnMin: Int, minOffMin: Int, enabled: Boolean, onBelow: Double, offAbove: Double) {
    // Each minimum is clamped to 1–30 minutes first, so 45 becomes 30, which is 1800 seconds.
    val onS = minOnMin.coerceIn(1, 30) * 60
    val offS = minOffMin.coerceIn(1, 30) * 60
    val changes = mapOf<String, Any?>(
        "enabled" to enabled,
        "on_below" to onBelow,
        "off_above" to offAbove,
        "hp_min_on_s" to onS,
        "hp_min_off_s" to offS,
    )
    model.deliver("/api/heatpump", changes) { heatpumpCall(it, changes) }
}
