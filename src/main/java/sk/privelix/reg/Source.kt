/*
 * Source state in four fields, each defaulting to empty or false.
 */
package sk.privelix.reg

data class Source(val phase: String = "", val target: String = "", val switching: Boolean = false, val coil: Boolean = false)
