/*
 * Success flag plus optional error text, defaulting to false and null.
 */
package sk.privelix.reg

data class OkBody(val ok: Boolean = false, val error: String? = null)
