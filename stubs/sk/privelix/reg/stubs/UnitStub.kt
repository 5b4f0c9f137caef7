/*
 * Stand-in for the HEAT heating controller unit (a device this machine does not have).
 * It serves the unit's REST API, its /ws status WebSocket and its UDP discovery on 127.0.0.1 only,
 * keeps the state that the app's writes change and reports it back under the names the app reads.
 */
package sk.privelix.reg.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

class UnitStub(private val udpPort: Int = 4210) {
    private val server = MockWebServer()
    private val gson = Gson()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "unit-stub").apply { isDaemon = true } }
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    /** How many /ws status sockets are open. */
    val listening: Int get() = sockets.size
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private var udp: DatagramSocket? = null

    /** The setup password; when set, a request without it in X-Setup-Password is refused. */
    @Volatile var password = ""
    /** Paired phones of the relay: id to token. */
    val phones = mutableMapOf<String, String>()
    @Volatile var pairCode = ""; private set
    @Volatile var pairUntil = 0L; private set
    /** Every request the unit took, as "METHOD /path". */
    val seen = CopyOnWriteArrayList<String>()

    lateinit var status: JsonObject; private set
    lateinit var config: JsonObject; private set
    private lateinit var bus: MutableMap<String, Double>        // rom to raw reading
    private lateinit var roles: MutableMap<String, JsonObject>  // role to its sensor
    private var found = JsonArray()
    private var scan = JsonObject()
    private val logs = JsonArray()
    private var started = System.currentTimeMillis()

    val url: String get() = "http://127.0.0.1:${server.port}"
    val address: String get() = "127.0.0.1:${server.port}"

    init { reset() }

    fun start(): UnitStub {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = serve(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val sock = DatagramSocket(udpPort, InetAddress.getByName("127.0.0.1"))
        udp = sock
        Thread({ discoverLoop(sock) }, "unit-stub-udp").apply { isDaemon = true }.start()
        return this
    }

    fun shutdown() { udp?.close(); runCatching { server.shutdown() } }

    /** Back to the state of a unit fresh from the factory. */
    @Synchronized fun reset() {
        status = obj("""{"api":1,"fw":"1.4.0","id":"heat-7f3a","rssi":-58,"sys":"run","regulation":"simple",
            "regulation_live":true,"source":{"phase":"hp","target":"hp","switching":false,"coil":false},"spiral":"off",
            "circuits":[${circuit(1, "Prízemie")},${circuit(2, "Poschodie")}],
            "heatpump":{"enabled":true,"on":true,"state":"run","reason":"demand","on_below":35.0,"off_above":45.0,"min_on_s":600,"min_off_s":600},
            "wifi":{"phase":"sta","detail":"Domov","ip":"127.0.0.1","sta":true},"faults":[],"time_valid":true,"reset":"power on",
            "cloud":{"remote":false,"link":"","pair_code":"","offer":"","update_phase":"","update_got":0,"update_total":0}}""")
        config = obj("""{"hysteresis":1.0,"summer_c":18.0,"frost_out_c":-15.0,"frost_ret_c":5.0,"summer_enable":true,
            "eq_linked":true,"slope":[0.8,0.8],"shift":[0.0,0.0],"t_ref":[20.0,20.0],"eq_min":[18.0,18.0],"eq_max":[45.0,45.0],
            "legionella_epoch":0,"legionella_period_s":604800,"legionella_on":false,"legionella_min":120,
            "night_on":false,"day_min":360,"night_min":1320,"night_drop":3.0,"day_drop":0.0}""")
        bus = linkedMapOf("28AA01" to 31.2, "28AA02" to 29.8, "28AA03" to 4.5, "28AA04" to 48.0, "28AA05" to 38.4, "28AA06" to 22.1)
        roles = linkedMapOf()
        listOf("RETURN_1" to "28AA01", "RETURN_2" to "28AA02", "OUTDOOR" to "28AA03", "TANK" to "28AA04", "SUPPLY_1" to "")
            .forEach { (role, rom) -> roles[role] = obj("""{"role":"$role","set":${rom.isNotEmpty()},"rom":"$rom","offset":0.0}""") }
        found = JsonArray(); scan = obj("""{"scanning":false,"networks":[]}"""); phones.clear(); pairCode = ""
        password = ""; lanDown = false; seen.clear(); started = System.currentTimeMillis()
        readings()
    }

    private fun circuit(n: Int, name: String) = """{"n":$n,"name":"$name","enabled":true,"setpoint":35.0,"setpoint_eff":35.0,
        "return_ok":true,"pump":true,"state":"heat","reason":"demand","eq_fallback":false,"min_on_s":300,"min_off_s":300,
        "supply_ok":true,"valve_pct":40.0,"valve":"open"}"""

    private fun obj(s: String) = JsonParser.parseString(s).asJsonObject

    /** Called after every change of state, with the lock released. */
    fun onChange(l: () -> Unit) { listeners += l }

    /** Runs one request on the unit; the LAN server and the relay both come through here. */
    @Synchronized fun handle(method: String, path: String, body: String?): Pair<Int, JsonElement> {
        seen += "$method $path"
        val b = body?.takeIf { it.isNotBlank() }?.let { runCatching { JsonParser.parseString(it) }.getOrNull() }
        val j = (b as? JsonObject) ?: JsonObject()
        val get = method == "GET"
        val result: JsonElement = when {
            get && path == "/api/status" -> statusNow()
            get && path == "/api/config" -> config
            get && path == "/api/system" -> system()
            get && path == "/api/sensors" -> JsonObject().apply { add("found", found); add("roles", JsonArray().apply { roles.values.forEach(::add) }) }
            get && path == "/api/wifi/scan" -> scan
            get -> return 404 to error("neznáma cesta")
            path == "/api/wifi/scan" -> startWifiScan()
            path == "/api/wifi/connect" -> wifi("sta", j.str("ssid"), true).also { log("Wi-Fi ${j.str("ssid")}") }
            path == "/api/wifi/forget" -> wifi("ap", "heat_reg", false).also { log("Wi-Fi zabudnutá") }
            path == "/api/regulation" -> regulation(j)
            path == "/api/source" -> source(j.str("mode"))
            path == "/api/heatpump" -> heatpump(j)
            path.startsWith("/api/circuit/") -> circuitWrite(path.removePrefix("/api/circuit/").toIntOrNull(), j)
            path == "/api/config" -> configWrite(j)
            path == "/api/sensors/scan" -> { found = JsonArray().apply { bus.forEach { (rom, c) -> add(obj("""{"rom":"$rom","c":$c,"ok":true}""")) } }; ok() }
            path == "/api/sensors/assign" -> assign(j.str("role"), j.str("rom"))
            path == "/api/system/reboot" -> { started = System.currentTimeMillis(); status.addProperty("reset", "software"); log("Reštart"); ok() }
            path == "/api/system/factory-reset" -> { val pw = password; reset(); password = pw; status.addProperty("reset", "factory"); log("Výrobné nastavenia"); ok() }
            path == "/api/cloud" -> cloud(j)
            else -> return 404 to error("neznáma cesta")
        }
        return (if ((result as? JsonObject)?.get("ok")?.asBoolean == false) 400 else 200) to result
    }

    private fun JsonObject.str(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
    private fun ok() = JsonObject().apply { addProperty("ok", true) }
    private fun error(e: String) = JsonObject().apply { addProperty("ok", false); addProperty("error", e) }
    private fun log(m: String) { logs.add(obj("""{"t":${(System.currentTimeMillis() - started) / 1000},"e":${logs.size()},"m":${gson.toJson(m)}}""")) }

    private fun statusNow() = status.deepCopy().apply {
        val up = (System.currentTimeMillis() - started) / 1000
        addProperty("uptime", up); addProperty("heap", 182_000 - 40 * logs.size()); addProperty("min_heap", 150_000)
    }

    private fun system() = JsonObject().apply {
        val s = statusNow()
        listOf("fw", "id", "uptime", "heap", "min_heap", "rssi", "reset", "time_valid").forEach { add(it, s[it]) }
        addProperty("ip", "127.0.0.1"); add("logs", logs)
    }

    /** The sensor readings with their offsets, in the roles and in the status. */
    private fun readings() {
        roles.values.forEach { r ->
            val raw = bus[r["rom"].asString]
            r.addProperty("c", (raw ?: 0.0) + r["offset"].asDouble); r.addProperty("ok", raw != null)
        }
        fun temp(role: String) = roles[role]!!.let { JsonObject().apply { add("c", it["c"]); add("ok", it["ok"]) } }
        status.add("outdoor", temp("OUTDOOR")); status.add("tank", temp("TANK"))
        val cs = status.getAsJsonArray("circuits")
        cs[0].asJsonObject.apply {
            add("return_c", temp("RETURN_1")["c"]); add("return_ok", temp("RETURN_1")["ok"])
            add("supply_c", temp("SUPPLY_1")["c"]); add("supply_ok", temp("SUPPLY_1")["ok"])
        }
        cs[1].asJsonObject.apply { add("return_c", temp("RETURN_2")["c"]); add("return_ok", temp("RETURN_2")["ok"]) }
    }

    private fun startWifiScan(): JsonObject {
        scan = obj("""{"scanning":true,"networks":[]}""")
        timer.schedule({
            synchronized(this) { scan = obj("""{"scanning":false,"networks":[{"ssid":"Domov","rssi":-52,"open":false},
                {"ssid":"Susedia","rssi":-77,"open":false},{"ssid":"Kaviareň","rssi":-83,"open":true}]}""") }
        }, 600, TimeUnit.MILLISECONDS)
        return ok()
    }

    private fun wifi(phase: String, detail: String, sta: Boolean): JsonObject {
        status.add("wifi", obj("""{"phase":"$phase","detail":${gson.toJson(detail)},"ip":"${if (sta) "127.0.0.1" else ""}","sta":$sta}"""))
        return ok()
    }

    private fun regulation(j: JsonObject): JsonObject {
        val mode = j.str("mode")
        if (mode != "simple" && mode != "equitherm") return error("režim")
        status.addProperty("regulation", mode)
        j["eq_linked"]?.let { config.add("eq_linked", it) }
        for (k in listOf("slope", "shift", "t_ref", "eq_min", "eq_max")) {
            val v = j[k] ?: continue
            config.add(k, if (v.isJsonArray) v else JsonArray().apply { add(v); add(v) })
        }
        return ok()
    }

    private fun source(mode: String): JsonObject {
        if (mode !in listOf("auto", "hp", "spiral")) return error("zdroj")
        val phase = if (mode == "auto") "hp" else mode
        status.add("source", obj("""{"phase":"$phase","target":"$mode","switching":false,"coil":${phase == "spiral"}}"""))
        status.addProperty("spiral", if (phase == "spiral") "on" else "off")
        return ok()
    }

    private fun heatpump(j: JsonObject): JsonObject {
        val hp = status.getAsJsonObject("heatpump")
        mapOf("enabled" to "enabled", "on_below" to "on_below", "off_above" to "off_above", "hp_min_on_s" to "min_on_s", "hp_min_off_s" to "min_off_s")
            .forEach { (from, to) -> j[from]?.let { hp.add(to, it) } }
        hp.addProperty("on", hp["enabled"].asBoolean)
        return ok()
    }

    private fun circuitWrite(n: Int?, j: JsonObject): JsonObject {
        val c = status.getAsJsonArray("circuits").map { it.asJsonObject }.firstOrNull { it["n"].asInt == n } ?: return error("okruh")
        mapOf("enabled" to "enabled", "setpoint" to "setpoint", "name" to "name", "pump_min_on_s" to "min_on_s", "pump_min_off_s" to "min_off_s")
            .forEach { (from, to) -> j[from]?.let { c.add(to, it) } }
        c.add("setpoint_eff", c["setpoint"]); c.addProperty("pump", c["enabled"].asBoolean)
        return ok()
    }

    private fun configWrite(j: JsonObject): JsonObject {
        j.getAsJsonArray("offset")?.let { offs ->
            // One offset per listed role, in the order the unit lists them.
            offs.forEachIndexed { i, v -> roles.values.elementAtOrNull(i)?.add("offset", v) }
            readings()
        }
        if (j["legionella_now"]?.asBoolean == true) status.addProperty("sys", "legionella")
        if (j["legionella_stop"]?.asBoolean == true) status.addProperty("sys", "run")
        j.entrySet().filter { config.has(it.key) }.forEach { (k, v) -> config.add(k, v) }
        return ok()
    }

    private fun assign(role: String, rom: String): JsonObject {
        val r = roles[role] ?: return error("rola")
        if (rom !in bus) return error("snímač")
        r.addProperty("rom", rom); r.addProperty("set", true); r.addProperty("offset", 0.0)
        readings()
        return ok()
    }

    private fun cloud(j: JsonObject): JsonObject {
        val cloud = status.getAsJsonObject("cloud")
        if (j["apply"]?.asBoolean == true) {
            val offer = cloud.str("offer").ifEmpty { return error("žiadna ponuka") }
            applyFirmware(offer)
            return ok()
        }
        val remote = j["remote"]?.asBoolean ?: return error("remote")
        cloud.addProperty("remote", remote)
        if (!remote) { cloud.addProperty("pair_code", ""); pairCode = ""; return ok() }
        pairCode = "%06d".format(java.security.SecureRandom().nextInt(1_000_000))
        pairUntil = System.currentTimeMillis() + 10 * 60_000
        cloud.addProperty("pair_code", pairCode)
        return ok().apply { addProperty("code", pairCode) }
    }

    /** Whether [code] is the unit's current pair code and still valid. */
    @Synchronized fun codeValid(code: String) = pairCode.isNotEmpty() && code == pairCode && System.currentTimeMillis() < pairUntil

    /** The cloud offers a firmware version, as status.cloud.offer shows it. */
    fun offerFirmware(version: String) { synchronized(this) { status.getAsJsonObject("cloud").addProperty("offer", version) }; changed() }

    /** Downloads the offered firmware in steps, reboots and runs it. */
    private fun applyFirmware(offer: String) {
        val total = 393_216L
        val cloud = status.getAsJsonObject("cloud")
        cloud.addProperty("update_phase", "bin"); cloud.addProperty("update_total", total); cloud.addProperty("update_got", 0)
        for (step in 1..5) timer.schedule({
            synchronized(this) {
                if (step < 4) cloud.addProperty("update_got", total * step / 4)
                else if (step == 4) cloud.addProperty("update_phase", "reboot")
                else {
                    cloud.addProperty("update_phase", ""); cloud.addProperty("offer", "")
                    status.addProperty("fw", offer); started = System.currentTimeMillis(); log("Firmvér $offer")
                }
            }
            changed()
        }, 400L * step, TimeUnit.MILLISECONDS)
    }

    /** The raw firmware image of a POST to api/system/ota. */
    @Synchronized fun ota(bytes: ByteArray): Pair<Int, JsonElement> {
        seen += "POST /api/system/ota"
        if (bytes.isEmpty()) return 400 to error("prázdny súbor")
        val sum = MessageDigest.getInstance("SHA-256").digest(bytes).take(3).joinToString("") { "%02x".format(it) }
        status.addProperty("fw", "ota-$sum"); started = System.currentTimeMillis()
        log("OTA ${bytes.size} B")
        return 200 to ok()
    }

    /** Pushes the status to the LAN sockets and tells the relay. */
    fun changed() {
        val text = synchronized(this) { statusNow().toString() }
        sockets.forEach { it.send(text) }
        listeners.forEach { it() }
    }

    /** The status as the unit would push it now. */
    @Synchronized fun statusText(): String = statusNow().toString()

    /** The LAN side goes away: requests are cut and the sockets break. The relay still reaches the unit. */
    @Volatile var lanDown = false
    fun dropLan() { lanDown = true; sockets.forEach { it.close(1001, "lan down") } }

    private fun serve(req: RecordedRequest): MockResponse {
        if (lanDown) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
        if (password.isNotEmpty() && req.getHeader("X-Setup-Password") != password)
            return MockResponse().setResponseCode(401).setBody(error("nesprávne heslo").toString())
        val path = req.requestUrl?.encodedPath ?: ""
        if (path == "/ws") return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { sockets += webSocket; webSocket.send(statusText()) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { sockets -= webSocket; webSocket.close(1000, null) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets -= webSocket }
        })
        val (code, body) = if (path == "/api/system/ota") ota(req.body.readByteArray())
            else handle(req.method ?: "GET", path, req.body.readUtf8())
        if (req.method == "POST" && code == 200) changed()
        return MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())
    }

    private fun discoverLoop(sock: DatagramSocket) {
        val buf = ByteArray(512)
        while (!sock.isClosed) {
            val pkt = DatagramPacket(buf, buf.size)
            runCatching { sock.receive(pkt) }.onFailure { return }
            if (String(pkt.data, 0, pkt.length) != "HEAT_DISCOVER") continue
            val reply = """{"id":"${status["id"].asString}","name":"HEAT","ip":"$address","fw":"${status["fw"].asString}","api":1}""".toByteArray()
            runCatching { sock.send(DatagramPacket(reply, reply.size, pkt.address, pkt.port)) }
        }
    }
}
