/*
 * Passes the name body to HeatApi.circuit for the given circuit.
 */
package sk.privelix.reg

suspend fun HeatApi.heatModelCircuitNameApi(n: Int, body: Map<String, String>) {
    circuit(n, body)
}
