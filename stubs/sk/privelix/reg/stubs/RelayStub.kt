/*
 * Stand-in for the HEAT cloud relay (a server that links phones with units), at ws://127.0.0.1:PORT/link.
 * Phones pair with the unit's six-digit code, say hello with their id and token, get the unit's status
 * pushed and send commands that run on the unit (the UnitStub beside it) with a correlated ack.
 */
package sk.privelix.reg.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class RelayStub(private val unit: UnitStub) {
    private val server = MockWebServer()
    private val phones = CopyOnWriteArrayList<WebSocket>()
    /** How many phones have said hello and are linked now. */
    val phonesLinked: Int get() = phones.size
    /** Every command the relay ran on the unit, as "METHOD /path". */
    val commands = CopyOnWriteArrayList<String>()
    /** How many hellos phones sent. */
    val hellos = java.util.concurrent.atomic.AtomicInteger()
    /** The unit's own link to the relay is down; the relay says so. */
    @Volatile var unitDown = false
        set(v) { field = v; if (v) phones.forEach { it.send("""{"type":"offline"}""") } else push() }

    val url: String get() = "ws://127.0.0.1:${server.port}/link"

    fun start(): RelayStub {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.requestUrl?.encodedPath == "/link") MockResponse().withWebSocketUpgrade(Session())
                else MockResponse().setResponseCode(404)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        unit.onChange { push() }
        return this
    }

    fun reset() { phones.clear(); commands.clear(); hellos.set(0); unitDown = false }

    /** The unit is reachable through the relay only while its remote access is on. */
    private fun linked() = !unitDown && unit.status.getAsJsonObject("cloud")["remote"].asBoolean

    private fun push() {
        if (!linked()) return
        val frame = """{"type":"status","status":${unit.statusText()}}"""
        phones.forEach { it.send(frame) }
    }

    private inner class Session : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val j = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
            when {
                j["pair"] != null -> pair(webSocket, j["pair"].asString)
                j["role"]?.asString == "phone" -> hello(webSocket, j["id"]?.asString ?: "", j["token"]?.asString ?: "")
                j["type"]?.asString == "cmd" && webSocket in phones -> command(webSocket, j)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { phones -= webSocket; webSocket.close(1000, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) { phones -= webSocket }
    }

    private fun pair(ws: WebSocket, code: String) {
        if (!unit.codeValid(code)) {
            // An unknown or expired code gets nothing usable, and the link is dropped.
            ws.send("""{"type":"error","error":"code"}"""); ws.cancel(); return
        }
        val id = UUID.randomUUID().toString().take(8)
        val token = UUID.randomUUID().toString()
        synchronized(unit) { unit.phones[id] = token }
        ws.send("""{"type":"paired","token":"$token","id":"$id"}""")
    }

    private fun hello(ws: WebSocket, id: String, token: String) {
        hellos.incrementAndGet()
        val known = synchronized(unit) { id.isNotEmpty() && unit.phones[id] == token }
        if (!known) { ws.send("""{"type":"hello","ok":false,"error":"unknown"}"""); return }
        ws.send("""{"type":"hello","ok":true}""")
        phones += ws
        if (linked()) ws.send("""{"type":"status","status":${unit.statusText()}}""") else ws.send("""{"type":"offline"}""")
    }

    private fun command(ws: WebSocket, j: JsonObject) {
        val ack = JsonObject().apply { addProperty("type", "ack"); add("id", j["id"]) }
        if (!linked()) {
            ack.addProperty("ok", false); ack.addProperty("error", "Jednotka je offline"); ws.send(ack.toString()); return
        }
        val method = j["method"]?.asString ?: "GET"
        val path = j["path"]?.asString ?: ""
        commands += "$method $path"
        val (code, body) = unit.handle(method, path, j["body"]?.toString())
        val ok = code in 200..299
        ack.addProperty("ok", ok); ack.add("body", body)
        if (!ok) ack.addProperty("error", (body as? JsonObject)?.get("error")?.asString ?: "chyba $code")
        ws.send(ack.toString())
        if (method == "POST" && ok) unit.changed()
    }
}
