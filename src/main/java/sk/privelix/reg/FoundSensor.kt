/*
 * Data holder for one sensor entry with a ROM id, reading and flag.
 */
package sk.privelix.reg

data class FoundSensor(val rom: String = "", val c: Double = 0.0, val ok: Boolean = false)
