/*
 * Forwards the assignment body unchanged to HeatApi.assign.
 */
package sk.privelix.reg

suspend fun HeatApi.heatModelAssignApi(body: Map<String, String>) {
    assign(body)
}
