/*
 * Trims the name and keeps at most 32 characters before delivering it.
 */
package sk.privelix.reg

suspend fun heatModelCircuitName(name: String, model: HeatModel, n: Int) {
        val body = mapOf("name" to name.trim().take(32))
        model.deliver("/api/circuit/$n", body) { it.heatModelCircuitNameApi(n, body)}
    }
