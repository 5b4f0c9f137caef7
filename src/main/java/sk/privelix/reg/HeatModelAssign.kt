/*
 * Builds a role and rom body, passes it to deliver, then calls loadSensors.
 */
package sk.privelix.reg

suspend fun heatModelAssign(role: String, rom: String, model: HeatModel) {
        val body = mapOf("role" to role, "rom" to rom)
        model.deliver("/api/sensors/assign", body) { it.heatModelAssignApi(body)}
        model.loadSensors()
    }
