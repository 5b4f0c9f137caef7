package sk.privelix.reg

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.Inet4Address
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.Request
import okhttp3.WebSocket

class HeatModel(app: Application) : AndroidViewModel(app) {

    @Volatile private var homeNet: Network? = null
    private var lastProbe = 0L
    private var lanHold = 0L

    private var api: HeatApi? = null

    private var socket: WebSocket? = null
    private var remoteSocket: WebSocket? = null

    // generacia sedenia - neaktualne odlozene pokusy sa k slovu nedostanu
    private var remoteGen = 0
    private var remoteRetry: Job? = null
    private var pathJob: Job? = null
    private var lastMiss: String? = null

    // nedavno videne wifi siete
    private val seenWifi: Set<Network> = ConcurrentHashMap.newKeySet()

    private val _status = MutableStateFlow<Status?>(null)
    private val _offline = MutableStateFlow(true)

    private val _base = MutableStateFlow("")
    private val _away = MutableStateFlow(false)
    private val _handoff = MutableStateFlow(false)

    @Volatile private var lanBase = ""

    // cas posledneho prijmu dat z LAN
    private var lastLanRx = 0L

    // zisti, ci je domaca adresa dostupna cez wifi; ak nie, prepne na vzdialene spojenie
    private fun considerPath(force: Boolean) {
        if (!hasRemote()) return
        if (pathJob?.isActive == true) return
        val now = SystemClock.elapsedRealtime()
        // data z LAN este neprisli alebo prisli pred najviac 4 s
        val docked = lastLanRx == 0L || now - lastLanRx <= 4_000
        // mimo domu kontroluje najviac raz za 3 s
        if (!force && _away.value && now - lastProbe < 3_000) return
        // doma a data chodia - kontrola netreba
        if (!force && !_away.value && docked) return
        pathJob = viewModelScope.launch {
            val stamped = SystemClock.elapsedRealtime()
            lastProbe = stamped
            val hit = runCatching { withTimeout(8_000) { findHome() } }.getOrNull()
            // pocas zistovania neprisli z LAN ziadne nove data
            val still = lastLanRx < stamped
            when {
                hit != null -> adoptHome(hit)
                !_away.value && still && SystemClock.elapsedRealtime() >= lanHold ->
                    startRemote()
                _away.value -> {
                    val miss = candidateUrls(null).joinToString(",")
                    if (miss != lastMiss) {
                        lastMiss = miss
                        Log.i("HeatPath", "nedostupne $miss")
                    }
                }
                // ovladac sa ozval pocas zistovania - nech zije dojazd ako bol
            }
        }
    }

    private fun adoptHome(hit: HomeHit) {
        WifiBinder.release(getApplication())
        homeNet = hit.network
        bindHomeNet(hit.network)
        _handoff.value = false
        if (_away.value || _offline.value || lanBase != hit.url) {
            Log.i("HeatPath", "doma ${hit.url}")
            open(hit.url)
        }
    }

    private fun connectivity(): ConnectivityManager? =
        getApplication<Application>().getSystemService(
            ConnectivityManager::class.java
        )

    private fun wifiNetworks(): List<Network> {
        val cm = connectivity() ?: return emptyList()
        return cm.allNetworks.filter { network ->
            cm.getNetworkCapabilities(network)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }

    // nedavno videne aj aktualne wifi siete, ktore maju IPv4 adresu
    private fun homeWifi(): List<Network> =
        (seenWifi.toList() + wifiNetworks()).distinct().filter { phoneIpv4(it) != null }

    // null zrusi viazanie procesu na siet
    private fun bindHomeNet(network: Network?) {
        connectivity()?.bindProcessToNetwork(network)
    }

    private fun phoneIpv4(network: Network): String? {
        val cm = connectivity() ?: return null
        return cm.getLinkProperties(network)?.linkAddresses
            ?.firstOrNull { it.address is Inet4Address }?.address?.hostAddress?.let(::ipv4Host)
    }

    // vytiahne IPv4 hostitela z URL alebo adresy, inak null
    private fun ipv4Host(urlOrIp: String): String? {
        val h = urlOrIp.removePrefix("https://").removePrefix("http://")
            .substringBefore('/').substringBefore(':')
        return h.takeIf { it.matches(Regex("")) && it != "0.0.0.0" }
    }

    private fun sameSubnet(phoneIp: String, urlOrHost: String): Boolean {
        val host = ipv4Host(urlOrHost) ?: return false
        val p = phoneIp.split(*charArrayOf())
        val h = host.split(*charArrayOf())
        return p.size == 4 && h.size == 4 &&
            p[0] == h[0] && p[1] == h[1] && p[2] == h[2]
    }

    // kandidatske adresy domu; pri znamej adrese telefonu idu najprv tie z rovnakej podsiete
    private fun candidateUrls(phoneIp: String?): List<String> {
        val urls = linkedSetOf<String>()
        val baseIp = ipv4Host(_status.value?.wifi?.ip ?: "")

        baseIp?.let { urls += "http://$it" }
        lanBase.takeIf { it.startsWith("http://") || it.startsWith("https://") }
            ?.let { urls += it.trimEnd(*charArrayOf()) }
        if (phoneIp != null && sameSubnet(phoneIp, "")) urls += "http://192.168.4.1"

        return if (phoneIp == null) urls.toList()
        else urls.sortedBy { if (sameSubnet(phoneIp, it)) 0 else 1 }
    }

    // hlada na domacich wifi sietach adresu, ktora odpovie na /api/status
    private suspend fun findHome(): HomeHit? = withContext(Dispatchers.IO) {
        val networks = homeWifi()
        if (networks.isEmpty()) return@withContext null

        var rememberedIp: String? = null
        var rememberedProbed = false

        for (network in networks) {
            val phoneIp = phoneIpv4(network) ?: continue
            val candidates = candidateUrls(phoneIp)
            val sameNet = candidates.filter { sameSubnet(phoneIp, it) }
            val farther = candidates.filterNot(sameNet::contains)

            for (base in sameNet) {
                if (probe(network, base)) return@withContext HomeHit(network, base)
            }

            // adresu z vyhladavania v LAN zisti len raz
            if (!rememberedProbed) {
                rememberedProbed = true
                rememberedIp = ipv4Host(Discovery.lanIp(getApplication()) ?: "")
            }
            val fallback = rememberedIp
                ?.takeIf { sameSubnet(phoneIp, it) }
                ?.let { "http://$it" }
                ?.takeIf { it !in sameNet }

            if (fallback != null && probe(network, fallback)) {
                return@withContext HomeHit(network, fallback)
            }
            for (base in farther) {
                if (probe(network, base)) return@withContext HomeHit(network, base)
            }
        }
        null
    }

    private fun probe(network: Network, base: String): Boolean {
        val client = getProbeClient().newBuilder().socketFactory(network.socketFactory).build()
        return runCatching {
            client.newCall(Request.Builder().url("$base/api/status").build()).execute().use {
                it.isSuccessful
            }
        }.getOrDefault(false)
    }

    // prepne na vzdialene spojenie
    private fun startRemote() {
        if (!hasRemote()) return
        if (_away.value && remoteSocket != null && remoteRetry?.isActive != true) return

        lanHold = 0L
        bindHomeNet(null)
        WifiBinder.release(getApplication())
        _handoff.value = true

        val gen = ++remoteGen
        remoteRetry?.cancel()
        _away.value = true
        _base.value = "mimo domu"
        api = null
        socket?.close(1000, null)
        socket = null

        connectRemote(gen)
    }

    private fun scheduleRemote(gen: Int) {
        if (gen != remoteGen || remoteRetry?.isActive == true) return
        remoteRetry = viewModelScope.launch {
            delay(3_000)
            connectRemote(gen)
        }
    }
}
