/*
 * Holds transfer status text. fraction defaults to null and busy to false.
 */
package sk.privelix.reg

data class Transfer(val text: String = "", val fraction: Float? = null, val busy: Boolean = false)
