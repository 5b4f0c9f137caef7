package sk.privelix.reg

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class HeatModel(application: Application) : AndroidViewModel(application) {

    private var api: HeatApi? = null

    private val _away = MutableStateFlow(false)

    // ---- config / wifi ----
    internal val _config = MutableStateFlow(HeatConfig())
    val config: StateFlow<HeatConfig> = _config
    private val _scan = MutableStateFlow(Scan())
    val scan: StateFlow<Scan> = _scan
    internal val _configReady = MutableStateFlow(false)

    private suspend fun fetchConfig() {
        if (_away.value) {
            remoteGet("/api/config", quiet = true)?.let {
                // A body that fails to parse is dropped, and config and _configReady keep their
                // old values.
                runCatching { ApiFactory.gson().fromJson(it, HeatConfig::class.java) }
                    .onSuccess { c -> _config.value = c; _configReady.value = true }
            }
            return
        }
        // With no api, nothing is fetched and _configReady is left as it was.
        val a = api ?: return
        runCatching { a.heatConfig() }
            .onSuccess { _config.value = it; _configReady.value = true }
    }

    fun loadScan() = viewModelScope.launch {
        if (_away.value) {
            remoteGet("/api/wifi/scan")
                ?.let { runCatching { ApiFactory.gson().fromJson(it, Scan::class.java) }
                    .onSuccess { s -> _scan.value = s } }
            return@launch
        }
        val a = api ?: return@launch
        runCatching { a.wifiScan() }.onSuccess { _scan.value = it }
    }

    fun startScan() = viewModelScope.launch {
        // Away from home, ask the heater to scan, then poll its scan endpoint
        // (up to 24 times, 400 ms apart) to reflect the result.
        if (_away.value) {
            remotePost("/api/wifi/scan", emptyMap())
            // A non-scanning result is trusted only after a scanning state has been seen, because
            // a result read before the heater starts may still be the previous scan's.
            var sawScanning = false
            repeat(24) {
                kotlinx.coroutines.delay(400)
                val s = remoteGet("/api/wifi/scan")
                    ?.let { runCatching { ApiFactory.gson().fromJson(it, Scan::class.java) }.getOrNull() }
                    ?: return@repeat // unreachable/bad body: keep polling, don't claim done
                _scan.value = s
                if (!s.scanning) {
                    if (sawScanning)
                        return@launch   // we saw it scan — this is the result
                    if (!s.networks.isNullOrEmpty())
                        return@launch   // nothing running, but results exist
                    // else: a stale non-scanning result — keep polling.
                } else {
                    sawScanning = true
                }
            }
            // After 24 polls (about 9.6 s) the loop gives up, and the last parsed scan stays in
            // _scan.
            return@launch
        }
        call { it.wifiScan() }
        val a = api ?: return@launch
        // Same rule as the away branch: a non-scanning result ends polling only after scanning was
        // seen, or if it already lists networks.
        var sawScanning = false
        repeat(24) {
            kotlinx.coroutines.delay(400)
            // A failed request skips this poll instead of ending the loop.
            val s = runCatching { a.wifiScan() }.getOrNull() ?: return@repeat
            _scan.value = s
            if (!s.scanning) {
                if (sawScanning)
                    return@launch
                if (!s.networks.isNullOrEmpty())
                    return@launch
            } else {
                sawScanning = true
            }
        }
    }
}
