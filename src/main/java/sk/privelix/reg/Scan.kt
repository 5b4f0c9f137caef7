/*
 * Scan state whose network list defaults to null rather than empty.
 */
package sk.privelix.reg

data class Scan(
    val scanning: Boolean = false,
    val networks: List<ScanNet>? = null,
)
