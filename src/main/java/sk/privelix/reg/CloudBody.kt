/*
 * Carries an ok flag, a code and an optional error.
 */
package sk.privelix.reg

data class CloudBody(val ok: Boolean = false, val code: String = "", val error: String? = null)
