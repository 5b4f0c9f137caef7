/*
 * Handles one remote WebSocket connection tagged with a generation and attempt number, ignoring
 * every callback once the model has moved past that pair. On open it identifies itself as a phone.
 * Incoming messages update the status, complete the pending request or mark the device offline.
 * Failure or close marks it offline and schedules a reconnect for the same generation.
 */
package sk.privelix.reg

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** Listener vzdialeného WebSocketu; reaguje len ak `(gen, attempt)` zodpovedá aktuálnemu stavu modelu. */
class RemoteSocketListener(
    private val gen: Int,
    private val model: HeatModel,
    private val attempt: Int,
) : WebSocketListener() {

    /**
     * Incrementing either model.remoteGen or model.socketAttempt makes every older listener stale.
     */
    private fun live() = gen == model.remoteGen && attempt == model.socketAttempt

    override fun onOpen(webSocket: WebSocket, response: Response) {
        // A stale socket is closed with the normal close code 1000 instead of being left open.
        if (!live()) { webSocket.close(1000, null); return }
        webSocket.send(JsonObject().apply {
            addProperty("role", "phone"); addProperty("id", model.remoteId); addProperty("token", model.remoteToken)
        }.toString())
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        if (!live()) return
        // Text that is not a JSON object is dropped silently.
        val j = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
        when (j.get("type")?.asString) {
            "hello" -> if (j.get("ok")?.asBoolean == false) {
                // zariadenie odmietlo spojenie: zastaviť opakované pripájanie
                model.remoteGen++; model.remoteRetry?.cancel(); model._handoff.value = false; model._offline.value = true
                model._message.tryEmit(
                    if (j.get("error")?.asString == "full") "Pripojené sú už všetky telefóny"
                    else "Vzdialené spojenie treba znova spárovať doma",
                )
            }
            "status" -> {
                // If the status cannot be parsed, the previous status and flags stay unchanged.
                val s = runCatching { ApiFactory.gson().fromJson(j.get("status"), Status::class.java) }.getOrNull()
                if (s != null) { model._status.value = s; model._offline.value = false; model._handoff.value = false }
            }
            "ack" -> {
                val id = j.get("id")?.asString
                // An ack counts only if its id equals pendingId, so late acks for an earlier
                // request are ignored.
                if (id != null && id == model.pendingId) model.pending?.complete(j)
            }
            "offline" -> model._offline.value = true   // vzdialená strana hlási, že zariadenie je offline
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        if (!live()) return
        model._offline.value = true
        if (model.pending?.isActive == true) model.pending?.completeExceptionally(t)
        // Unlike a rejected hello, failure keeps the generation, so reconnecting continues.
        model.scheduleRemote(gen)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        if (!live()) return
        model._offline.value = true
        model.scheduleRemote(gen)
    }
}
