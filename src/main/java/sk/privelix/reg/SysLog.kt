/*
 * Pairs two Long values with a text, each defaulting to zero or empty.
 */
package sk.privelix.reg

data class SysLog(
    val t: Long = 0,
    val e: Long = 0,
    val m: String = "",
)
