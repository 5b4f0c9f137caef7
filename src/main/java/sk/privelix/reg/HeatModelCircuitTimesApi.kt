/*
 * Passes a body with nullable values to HeatApi.circuit for circuit n.
 */
package sk.privelix.reg

suspend fun HeatApi.heatModelCircuitTimesApi(n: Int, body: Map<String, Any?>) {
    circuit(n, body)
}
