/*
 * Forwards the enabled and setpoint body to HeatApi.circuit for circuit n.
 */
package sk.privelix.reg

suspend fun HeatApi.heatModelCircuitApi(n: Int, body: Map<String, Any>) {
    circuit(n, body)
}
