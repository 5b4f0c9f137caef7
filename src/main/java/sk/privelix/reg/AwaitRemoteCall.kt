package sk.privelix.reg

import com.google.gson.JsonObject

import kotlinx.coroutines.CompletableDeferred

/** Suspend until the remote call is answered; returns the answer's payload. */
internal suspend fun CompletableDeferred<JsonObject>.awaitRemoteCall(): JsonObject = await()
