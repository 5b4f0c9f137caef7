package sk.privelix.reg

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

// This file is one excerpt of the HeatModel class: it covers firmware-upload watching, status polling,
// and the home-network path and remote fallback logic. Members declared in other parts that this part uses:
//   private fun listen()
//   private fun considerPath(force: Boolean)
//   private fun connectivity(): ConnectivityManager?
//   private fun homeWifi(): List<Network>
//   private fun bindHomeNet(network: Network?)
//   private fun phoneIpv4(network: Network): String?
//   internal fun startRemote()
class HeatModel(app: Application) : AndroidViewModel(app) {

    private lateinit var seenWifi: ConcurrentHashMap.KeySetView<Network, Boolean>
    internal lateinit var remoteToken: String
    internal lateinit var remoteId: String
    private var lanHold = 0L
    private var lanRetry: Job? = null
    internal val _status = MutableStateFlow<Status?>(null)
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private lateinit var status: StateFlow<Status?>
    private var lastLanRx: Long = 0L
    private var watchJob: Job? = null
    private lateinit var _away: MutableStateFlow<Boolean>
    internal lateinit var _handoff: MutableStateFlow<Boolean>
    internal lateinit var _transfer: MutableStateFlow<Transfer?>

    /**
     * Cancels any earlier watch so only one loop writes _transfer at a time.
     */
    private fun watchFirmware() {
        watchJob?.cancel()
        // Offer and firmware are read before the loop starts, so completion means the unit now
        // reports the offered version and no longer reports the one it had when watching began.
        val offer = _status.value?.cloud?.offer.orEmpty()
        val startedFw = _status.value?.fw.orEmpty()
        watchJob = viewModelScope.launch {
            _transfer.value = Transfer("Pripravujem nahratie firmvéru", null, true)
            // Give the unit up to 8 minutes to finish the update before giving up on progress reports
            val windowEnd = SystemClock.elapsedRealtime() + 480_000L
            while (SystemClock.elapsedRealtime() < windowEnd) {
                kotlinx.coroutines.delay(1000)
                // No status is requested while away; the loop then works from the last known
                // status.
                if (!_away.value) pullStatus()
                val cloud = _status.value?.cloud
                val phase = cloud?.update_phase.orEmpty()
                val got = cloud?.update_got ?: 0L
                val total = cloud?.update_total ?: 0L
                val now = _status.value?.fw.orEmpty()
                if (offer.isNotBlank() && now == offer && now != startedFw) {
                    _transfer.value = Transfer("Firmvér $now je nahratý", 1f, false)
                    return@launch
                }
                when (phase) {
                    "bin", "page" -> {
                        // A zero or missing total would make the ratio meaningless, so no
                        // percentage is shown then.
                        if (_away.value || total <= 0L) {
                            _transfer.value = Transfer("Jednotka nahráva firmvér a na chvíľu odíde z linky", null, true)
                        } else {
                            // For example, got 512 of total 2048 gives 0.25, shown as "25 %".
                            val fraction = (got.toFloat() / total).coerceIn(0f, 1f)
                            val percent = (fraction * 100).toInt()
                            val part = if (phase == "bin") "firmvér" else "stránku"
                            _transfer.value = Transfer("Sťahujem $part $percent %", fraction, true)
                        }
                    }
                    "reboot" -> _transfer.value = Transfer("Jednotka sa reštartuje", null, true)
                    "fail" -> {
                        _transfer.value = Transfer("Nahrávanie firmvéru zlyhalo", null, false)
                        return@launch
                    }
                    else -> _transfer.value =
                        if (_away.value || _offline.value) Transfer("Jednotka nahráva firmvér a na chvíľu odíde z linky", null, true)
                        else Transfer("Pripravujem nahratie firmvéru", null, true)
                }
            }
            // Reached only when neither success nor failure was seen in time, so the result stays
            // open rather than failed.
            _transfer.value = Transfer("Nahrávanie trvá dlhšie, stav uvidíš po návrate jednotky", null, false)
        }
    }

    private suspend fun pullStatus() {
        val api = api ?: return
        runCatching { api.status() }
            .onSuccess {
                // Any successful status reply counts as recent LAN traffic and clears the offline
                // and handoff flags.
                noteLan()
                _status.value = it
                _offline.value = false
                _handoff.value = false
            }
            .onFailure { _offline.value = true }
    }

    private var api: HeatApi? = null

    internal val _offline = MutableStateFlow(true)

    internal fun installedVersion(): Int {
        val ctx = getApplication<Application>()
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // longVersionCode exists from API 28; it is cut to Int here, dropping any high bits.
        return if (Build.VERSION.SDK_INT >= 28) info.longVersionCode.toInt()
        else @Suppress("DEPRECATION") info.versionCode
    }

    internal fun remoteClient(): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()

    private fun hasRemote(): Boolean =
        remoteToken.isNotEmpty() && remoteId.isNotEmpty()

    internal fun failToRemote() {
        if (!hasRemote() || _away.value) return
        // While lanHold is in the future, the LAN is retried after one second instead of switching
        // to remote. The isActive check keeps this to a single pending retry.
        if (SystemClock.elapsedRealtime() < lanHold) {
            if (lanRetry?.isActive == true) return
            lanRetry = viewModelScope.launch {
                kotlinx.coroutines.delay(1000)
                if (!_away.value && SystemClock.elapsedRealtime() < lanHold) listen()
            }
            return
        }
        startRemote()
    }

    internal fun noteLan() {
        lastLanRx = SystemClock.elapsedRealtime()
    }

    private fun armPathWatch() {
        if (networkCallback != null) return
        val cm = connectivity() ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Only networks that give the phone an IPv4 address are tracked.
                if (phoneIpv4(network) != null) seenWifi.add(network)
                considerPath(true)
            }

            override fun onLost(network: Network) {
                seenWifi.remove(network)
                if (homeWifi().isEmpty()) {
                    // Once no home Wi-Fi is left, the hold is cleared and the binding is dropped
                    // so that remote can take over at once.
                    lanHold = 0L
                    bindHomeNet(null)
                    if (hasRemote() && !_away.value) startRemote()
                }
            }
        }
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        val registered = runCatching { cm.registerNetworkCallback(req, cb) }
        // On failure networkCallback stays null, so a later call tries to register again.
        if (registered.isFailure) return
        networkCallback = cb
        // Re-checks the path every 2 s for as long as the viewModelScope lives.
        viewModelScope.launch {
            while (true) {
                kotlinx.coroutines.delay(2000)
                considerPath(false)
            }
        }
    }
}
