/*
 * Suspends until the deferred completes, returning its JSON or rethrowing its failure.
 */
package sk.privelix.reg

import com.google.gson.JsonObject
import kotlinx.coroutines.CompletableDeferred

suspend fun awaitPairing(done: CompletableDeferred<JsonObject>): JsonObject = done.await()
