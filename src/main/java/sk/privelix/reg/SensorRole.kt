/*
 * Per-role sensor record whose fields all default to empty, false or zero.
 */
package sk.privelix.reg

data class SensorRole(val role: String = "", val set: Boolean = false, val rom: String = "", val offset: Double = 0.0, val c: Double = 0.0, val ok: Boolean = false, val health: String = "")
