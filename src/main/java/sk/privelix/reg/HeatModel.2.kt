package sk.privelix.reg

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class HeatModel(app: Application) : AndroidViewModel(app) {

    private val _status = MutableStateFlow<Status?>(null)
    private val _offline = MutableStateFlow(true)
    private val _base = MutableStateFlow("")

    /* assigned in init */
    private val _away: MutableStateFlow<Boolean>
    private val _handoff: MutableStateFlow<Boolean>
    private val _message: MutableSharedFlow<String>
    private val _sensors: MutableStateFlow<Sensors?>

    private var socket: WebSocket? = null
    private var api: HeatApi? = null

    /* pairing with the remote relay; assigned in init */
    private var remoteToken: String
    private var remoteId: String

    /* find the unit on the LAN; otherwise fall back to the remote relay if paired */
    fun discover() {
        viewModelScope.launch {
            WifiBinder.bindHome(getApplication<Application>())
            _message.tryEmit("Hľadám jednotku")
            val h = Discovery.find(getApplication<Application>())
            when {
                h != null -> open(h)
                // The relay is tried only when both the token and the id are non-empty.
                remoteToken.isNotEmpty() && remoteId.isNotEmpty() -> {
                    _message.tryEmit("Som mimo domácej siete"); startRemote()
                }
                else -> _message.tryEmit("Jednotka sa nenašla, zadaj adresu")
            }
        }
    }

    /* join the unit's own access point, then open it at the AP gateway address */
    fun joinAp() {
        WifiBinder.requestHeatAp(getApplication<Application>())
        _message.tryEmit("Potvrď sieť heat_reg v systéme")
        // The delay gives the system time to join the access point before the open.
        viewModelScope.launch { kotlinx.coroutines.delay(1500); open("192.168.4.1") }
    }

    private fun listen() {
        // The previous socket is closed before a new one is assigned; its late callbacks fail the
        // identity check below.
        socket?.close(1000, null)
        socket = ApiFactory.client().newWebSocket(
            Request.Builder().url(_base.value.replaceFirst("http", "ws") + "/ws").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    // A frame that does not parse as Status is dropped without touching any state.
                    val s = runCatching { ApiFactory.gson().fromJson(text, Status::class.java) }.getOrNull()
                        ?: return
                    // Any valid frame proves the LAN link is alive, so offline and handoff are
                    // cleared.
                    noteLan(); _status.value = s; _offline.value = false; _handoff.value = false
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // Callbacks from a socket already replaced by listen() are ignored, so closing
                    // the old one does not mark the unit offline or trigger the remote fallback.
                    if (webSocket !== socket) return
                    _offline.value = true; failToRemote()
                }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    // Same identity check as onFailure: only the current socket may report the
                    // connection lost.
                    if (webSocket !== socket) return
                    _offline.value = true; failToRemote()
                }
            },
        )
    }

    /* fetch the status once over the LAN */
    fun refresh() {
        val a = api ?: return
        viewModelScope.launch {
            // While away, the relay owns the status, so a LAN result is discarded; a failed fetch
            // leaves the status unchanged.
            runCatching { a.status() }.onSuccess { if (!_away.value) _status.value = it }
        }
    }

    /* run a LAN call, surface errors as a message and re-read the status when home */
    private suspend fun call(block: suspend HeatApi.() -> Unit): Boolean {
        // Without a LAN API the call fails at once, with no refresh.
        val a = api ?: run { _message.tryEmit("Najprv nájdi jednotku"); return false }
        val e = runCatching { block(a) }.exceptionOrNull()
        if (e != null) _message.tryEmit(e.message ?: "požiadavka zlyhala")
        // The status is re-read after both success and failure, so the screen shows what the unit
        // actually holds.
        if (!_away.value) refresh()
        // True only when the block completed without throwing.
        return e == null
    }

    /* route a write to the LAN API when home, or the remote relay when away */
    private suspend fun deliver(path: String, body: Map<String, Any>, lan: suspend HeatApi.() -> Unit): Boolean =
        if (_away.value) remotePost(path, body) else call(lan)

    fun circuit(n: Int, enabled: Boolean, setpoint: Double) = viewModelScope.launch {
        deliver("/api/circuit/$n", mapOf("enabled" to enabled, "setpoint" to setpoint)) {
            circuit(n, CircuitPatch(enabled, setpoint))
        }
    }

    fun circuitName(n: Int, name: String) = viewModelScope.launch {
        deliver("/api/circuit/$n", mapOf("name" to name)) { circuit(n, CircuitPatch(name = name)) }
    }

    fun circuitTimes(n: Int, enabled: Boolean, setpoint: Double, minOnMin: Int, minOffMin: Int) = viewModelScope.launch {
        deliver("/api/circuit/$n", mapOf("enabled" to enabled, "setpoint" to setpoint, "min_on" to minOnMin, "min_off" to minOffMin)) {
            circuit(n, CircuitPatch(enabled, setpoint, minOnMin, minOffMin))
        }
    }

    fun source(mode: String) = viewModelScope.launch {
        deliver("/api/source", mapOf("mode" to mode)) { source(SourcePatch(mode)) }
    }

    fun regulation(mode: String) = viewModelScope.launch {
        deliver("/api/regulation", mapOf("mode" to mode)) { regulation(RegulationPatch(mode)) }
    }

    fun heatpump(enabled: Boolean, onBelow: Double, offAbove: Double, minOnMin: Int, minOffMin: Int) = viewModelScope.launch {
        deliver("/api/heatpump", mapOf(
            "enabled" to enabled, "on_below" to onBelow, "off_above" to offAbove, "min_on" to minOnMin, "min_off" to minOffMin,
        )) { heatpump(HeatpumpPatch(enabled, onBelow, offAbove, minOnMin, minOffMin)) }
    }

    fun curve(slope: Double, shift: Double, tRef: Double, min: Double, max: Double, linked: Boolean, mode: String) = viewModelScope.launch {
        deliver("/api/curve", mapOf("slope" to slope, "shift" to shift, "t_reference" to tRef, "flow_min" to min, "flow_max" to max, "shift_linked" to linked, "mode" to mode)) {
            curve(CurvePatch(slope, shift, tRef, min, max, linked, mode))
        }
    }

    fun times(hyst: Double, summer: Double, frostOut: Double, frostRet: Double) = viewModelScope.launch {
        deliver("/api/times", mapOf("hysteresis_c" to hyst, "summer_limit_c" to summer, "outdoor_frost_c" to frostOut, "return_frost_c" to frostRet)) {
            times(TimesPatch(hyst, summer, frostOut, frostRet))
        }
    }

    fun loadSensors() = viewModelScope.launch {
        if (!_away.value) {
            val a = api ?: return@launch
            // On failure the previously loaded sensors are kept.
            runCatching { a.sensors() }.onSuccess { _sensors.value = it }
        } else {
            remoteGet("/api/sensors")?.let { j ->
                runCatching { ApiFactory.gson().fromJson(j, Sensors::class.java) }
                    .onSuccess { _sensors.value = it }
            }
        }
    }

    /**
     * Sensors are reloaded whether the scan succeeded or not.
     */
    fun scanSensors() = viewModelScope.launch { deliver("/api/sensors/scan", emptyMap()) { scanSensors() }; loadSensors() }

    fun assign(role: String, rom: String) = viewModelScope.launch {
        deliver("/api/sensors/assign", mapOf("role" to role, "rom" to rom)) { assign(AssignPatch(role, rom)) }
    }

}
