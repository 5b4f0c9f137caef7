package sk.privelix.reg

/** Switch the regulation mode via /api/regulation. */
internal suspend fun HeatModel.setRegulation(mode: String) {
    // Only the mode key is sent; no curve fields are included.
    val body = mapOf("mode" to mode)
    deliver("/api/regulation", body) { it.sendRegulation(body) }
}
