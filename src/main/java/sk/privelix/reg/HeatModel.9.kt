package sk.privelix.reg

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.AndroidViewModel
import com.google.gson.JsonObject
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import okhttp3.WebSocket

class HeatModel(application: Application) : AndroidViewModel(application) {
    private data class HomeHit(val network: Network, val url: String)

    private val remoteMu = Mutex()
    private val _message = MutableSharedFlow<String>()
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var socket: WebSocket? = null

    /**
     * Jediný soket na /link + korelovaný příkazový protokol. Token/id se ukládají
     * do DataStore; soket se (znovu)navazuje jen pro aktuální remoteGen.
     */
    private var remoteToken: String? = null
    private var remoteId: String? = null
    private var remoteSocket: WebSocket? = null

    // Úloha opakovaného připojení socketu, čítač pokusů a generace spojení.
    internal var remoteRetry: Job? = null
    internal var socketAttempt = 0
    internal var remoteGen = 0

    // Jeden probíhající příkaz na soket: korelujeme podle id a zbytek serializujeme.
    private var pending: CompletableDeferred<JsonObject>? = null
    private var pendingId: String? = null

    /** (Re)navaž socket, když máme data a gen je aktuální generace. Bezpečné opakovaně. */
    private fun connectRemote(gen: Int) {
        // A call from an older generation, or one made without stored remote data, does nothing.
        if (gen != remoteGen || !hasRemote()) return
        remoteRetry?.cancel() // zruš případný naplánovaný retry
        val attempt = ++socketAttempt // číslo pokusu předané listeneru
        val ws = remoteClient().newWebSocket(
            Request.Builder().url("wss://heat.example/link").build(),
            ConnectRemoteListener(gen, this, attempt),
        )
        val old = remoteSocket
        remoteSocket = ws
        // The new socket is stored before the old one is cancelled, and a socket identical to the
        // new one is never cancelled.
        if (old != null && old !== ws) old.cancel()
    }

    /** Vykonej příkaz na svůj core; vrátí true při ok, jinak ohlásí chybu a vrátí false. */
    private suspend fun remotePost(path: String, body: Map<String, Any>): Boolean {
        val r = remoteCall("POST", path, body)
        return if (r?.get("ok")?.asBoolean == true) true else {
            _message.tryEmit(r?.get("error")?.asString ?: "Jednotka je nedostupná")
            false
        }
    }

    private suspend fun remoteGet(path: String, quiet: Boolean = false): String? {
        val r = remoteCall("GET", path, quiet = quiet) ?: return null
        // The body comes back as JSON text, so a string body keeps its quotes.
        return if (r["ok"]?.asBoolean == true) r["body"]?.toString() else null
    }

    private suspend fun remoteCall(method: String, path: String, body: Map<String, Any>? = null, quiet: Boolean = false): JsonObject? {
        // quiet potlačí hlášku, když soket chybí.
        val ws = remoteSocket ?: return null.also { if (!quiet) _message.tryEmit("Som mimo dosahu") }
        // The mutex keeps at most one command in flight, because pending and pendingId hold a
        // single slot that the listener matches by id.
        return remoteMu.withLock {
            val id = UUID.randomUUID().toString()
            val def = CompletableDeferred<JsonObject>()
            pending = def
            pendingId = id
            val msg = JsonObject().apply {
                addProperty("type", "cmd")
                addProperty("id", id)
                addProperty("method", method)
                addProperty("path", path)
                if (body != null) add("body", ApiFactory.gson().toJsonTree(body))
            }.toString()
            // If the frame is not queued, the slot is emptied before returning null, so nothing
            // waits for a reply that will never come.
            if (!ws.send(msg)) { pending = null; pendingId = null; return@withLock null }
            // On timeout or any other failure the result is null. The finally block always empties
            // the slot, so a reply that arrives late finds no matching id.
            try { withTimeout(10_000) { def.await() } }
            catch (e: Exception) { null }
            finally { pending = null; pendingId = null }
        }
    }

    /** Párování přes cloud: kód → token a id. false = neplatný/expirovaný kód nebo chyba. */
    suspend fun pairOverLink(code: String): Boolean = withContext(Dispatchers.IO) {
        val def = CompletableDeferred<JsonObject>()
        val ws = remoteClient().newWebSocket(
            Request.Builder().url("wss://heat.example/link").build(),
            PairingSocketListener(code, def),
        )
        try {
            val reply = withTimeout(15_000) { def.await() }
            val token = reply["token"]?.asString ?: ""
            val id = reply["id"]?.asString ?: ""
            // If either value is blank, the method returns false and nothing is stored in memory
            // or in DataStore.
            if (token.isBlank() || id.isBlank()) return@withContext false
            remoteToken = token; remoteId = id
            getApplication<Application>().heatStore.edit { prefs ->
                prefs[KEY_REMOTE_TOKEN] = token
                prefs[KEY_REMOTE_ID] = id
            }
            true
        } catch (e: Exception) {
            false
        } finally {
            // The pairing socket is closed whether pairing succeeds, fails or times out after 15
            // s.
            ws.cancel()
        }
    }

    override fun onCleared() {
        networkCallback?.let { cb ->
            runCatching {
                getApplication<Application>().getSystemService(ConnectivityManager::class.java)
                    ?.unregisterNetworkCallback(cb)
            }
        }
        // 1000 is the WebSocket normal-closure code.
        socket?.close(1000, null)
        remoteSocket?.close(1000, null)
    }
}
