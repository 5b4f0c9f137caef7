/*
 * Holds remote access state, pair code and update progress as got over total.
 */
package sk.privelix.reg

data class CloudInfo(
    val remote: Boolean = false, val link: String = "", val pair_code: String = "",
    val offer: String = "", val update_phase: String = "", val update_got: Long = 0, val update_total: Long = 0
)
