/*
 * Handles one pairing exchange over a web socket. On open it sends the phone role and the code.
 * The first parsed message of type paired or hello completes the shared deferred and closes the
 * socket, and a failure completes it exceptionally. Other messages are ignored, and the
 * isCompleted checks stop later events from completing it twice.
 */
package sk.privelix.reg

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class PairingWebSocketListener(private val code: String, private val done: CompletableDeferred<JsonObject>) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        webSocket.send(JsonObject().apply { addProperty("role", "phone"); addProperty("pair", code) }.toString())
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val message = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
        if (message["type"]?.asString !in listOf("paired", "hello")) return
        if (!done.isCompleted) done.complete(message)
        webSocket.close(1000, null)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        if (!done.isCompleted) done.completeExceptionally(t)
    }
}
