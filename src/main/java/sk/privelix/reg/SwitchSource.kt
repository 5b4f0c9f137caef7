/*
 * Sends the mode through deliver to /api/source, without refetching anything.
 */
package sk.privelix.reg

/** Prepnúť zdroj tepla. */
suspend fun HeatModel.source(mode: String) {
    val body = mapOf("mode" to mode)
    deliver("/api/source", body) { it.source(body) }
}
