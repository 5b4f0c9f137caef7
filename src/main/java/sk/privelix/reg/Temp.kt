/*
 * Holds a temperature reading. c defaults to null and ok to false.
 */
package sk.privelix.reg

data class Temp(val c: Double? = null, val ok: Boolean = false, val health: String = "")
