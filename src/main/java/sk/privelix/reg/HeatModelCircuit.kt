/*
 * Sends the enabled flag and setpoint for circuit n to /api/circuit/n through deliver.
 */
package sk.privelix.reg

suspend fun heatModelCircuit(enabled: Boolean, setpoint: Double, model: HeatModel, n: Int) {
        val body = mapOf("enabled" to enabled, "setpoint" to setpoint)
        model.deliver("/api/circuit/$n", body) { it.heatModelCircuitApi(n, body)}
    }
