package sk.privelix.reg

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class HeatModel(app: Application) : AndroidViewModel(app) {
    private var api: HeatApi? = null
    private val _away = MutableStateFlow(false)
    /**
     * The buffer of 4 lets tryEmit return without suspending while collectors catch up; further
     * pending messages are dropped, and with no collector nothing is kept.
     */
    internal val _message = MutableSharedFlow<String>(extraBufferCapacity = 4)
    private val _scan = MutableStateFlow(Scan())
    private val _system = MutableStateFlow<SystemInfo?>(null)
    val message: SharedFlow<String> = _message
    val system: StateFlow<SystemInfo?> = _system

    /**
     * _away is read once at launch and picks the direct or remote route.
     */
    fun connectWifi(ssid: String, pass: String): Job = viewModelScope.launch {
        // doma priamo cez jednotku, inak vzdialene
        if (!_away.value) {
            val a = api
            if (a == null) {
                _message.tryEmit("Najprv nájdi jednotku")
                return@launch
            }
            val r = runCatching { a.connectWifi(mapOf("ssid" to ssid, "password" to pass)) }
            if (r.isSuccess) {
                _scan.value = Scan()
                _message.tryEmit("Sieť uložená, jednotka sa pripája")
            }
            r.exceptionOrNull()?.let { _message.tryEmit(it.message ?: "požiadavka zlyhala") }
            // Runs after success and failure alike, so the shown state follows the unit either
            // way.
            refresh()
            return@launch
        }
        remotePost("/api/wifi/connect", mapOf("ssid" to ssid, "password" to pass))
        _scan.value = Scan()
        _message.tryEmit("Sieť uložená, jednotka sa pripája")
    }

    fun forgetWifi(): Job = viewModelScope.launch {
        deliver("/api/wifi/forget", emptyMap()) { it.wifiForget() }
    }

    fun loadSystem(): Job = viewModelScope.launch {
        if (_away.value) {
            val body = remoteGet("/api/system") ?: return@launch
            // A body that does not parse as SystemInfo keeps the previous value.
            runCatching { ApiFactory.gson().fromJson(body, SystemInfo::class.java) }
                .onSuccess { _system.value = it }
            return@launch
        }
        val a = api ?: return@launch
        // A failed call keeps the last known value rather than clearing it.
        runCatching { a.system() }.onSuccess { _system.value = it }
    }

    fun reboot(): Job = viewModelScope.launch {
        deliver("/api/system/reboot", emptyMap()) { it.reboot() }
    }

    fun factory(): Job = viewModelScope.launch {
        // Factory reset is sent only to a unit reached in the home network.
        if (_away.value) { _message.tryEmit("Továrenské nastavenie je len v domácej sieti"); return@launch }
        call { it.factoryReset() }
    }

    /**
     * Vygeneruje jednorazový kód pre inú appku. Doma ho vydá jednotka, mimo domu ide požiadavka vzdialene.
     */
    fun shareCode(): Job = viewModelScope.launch {
        if (!_away.value) {
            val a = api
            if (a == null) { _message.tryEmit("Najprv nájdi jednotku"); return@launch }
            runCatching { a.cloud(mapOf("remote" to true)) }
                .onSuccess {
                    if (it.ok) {
                        refresh()
                        _message.tryEmit("Kód platí 10 minút")
                    } else _message.tryEmit(it.error ?: "kód sa nepodaril")
                }
                .onFailure { _message.tryEmit(it.message ?: "kód sa nepodaril") }
            return@launch
        }
        val r: JsonObject? = remoteCall("POST", "/api/cloud", mapOf("remote" to true))
        // A null response or a missing or false "ok" counts as failure, preferring the unit's own
        // error text.
        if (r != null && r.get("ok")?.asBoolean == true) _message.tryEmit("Kód platí 10 minút")
        else _message.tryEmit(r?.get("error")?.asString ?: "Jednotka je nedostupná")
    }

    /** Prijme kód od inej appky. */
    fun joinWithCode(code: String): Job = viewModelScope.launch {
        joinWithCodeBlock(code, this@HeatModel)
    }
}
