package sk.privelix.reg

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.net.Uri
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HeatModel(app: Application) : AndroidViewModel(app) {
    private var api: HeatApi? = null
    private var watchJob: Job? = null
    private val _base = MutableStateFlow("")
    private val _away = MutableStateFlow(false)
    internal val _appOffer = MutableStateFlow<AppManifest?>(null)
    internal val _message = MutableSharedFlow<String>()
    internal val _transfer = MutableStateFlow<Transfer?>(null)
    val message: SharedFlow<String> = _message.asSharedFlow()

    fun pairPhone() = viewModelScope.launch {
        val lan = api ?: run {
            _message.tryEmit("Párovanie ide len v domácej sieti")
            return@launch
        }
        val code = try { lan.cloud(mapOf("remote" to true)) } catch (t: Throwable) {
            _message.tryEmit(t.message ?: "párovanie zlyhalo")
            return@launch
        }
        // A blank code counts as a failure, the same as ok being false.
        if (!code.ok || code.code.isBlank()) {
            _message.tryEmit("Jednotka nedala kód")
            return@launch
        }
        // až 8 pokusov, medzi nimi 1 s
        repeat(8) { attempt ->
            if (pairOverLink(code.code)) {
                _message.tryEmit("Telefón je spárovaný")
                return@launch
            }
            // The wait is skipped after the eighth attempt, so all attempts span at most about 7 s
            // of delay.
            if (attempt < 7) delay(1_000)
        }
        _message.tryEmit("Párovanie sa nepodarilo")
    }

    fun unitCloud(body: Map<String, Any>) = viewModelScope.launch {
        val applies = deliver("/api/cloud", body) { lan -> lan.cloud(body) }
        // The firmware watch starts only if delivery succeeded and "apply" is the Boolean true,
        // not a string.
        if (applies && body["apply"] == true) watchFirmware()
    }

    fun checkApp() = watchApp(true)

    private fun watchApp(announce: Boolean) = viewModelScope.launch { watchAppBody(announce, this@HeatModel) }

    /** Zobrazí notifikáciu o pripravenej verzii aplikácie, pri prázdnej verzii ju zruší. */
    internal fun notifyUpdate(version: String?) {
        val context = getApplication<Application>()
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel("heat-update", "Aktualizácia", NotificationManager.IMPORTANCE_HIGH),
        )
        // Blank or null version removes notification 41 and posts nothing. The channel is still
        // created first.
        if (version.isNullOrBlank()) return manager.cancel(41)
        // On API 33+ without POST_NOTIFICATIONS, nothing is posted.
        if (Build.VERSION.SDK_INT >= 33 &&
            androidx.core.content.ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS,
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) return
        // Request code 41 with FLAG_UPDATE_CURRENT reuses one PendingIntent across repeated
        // notifications.
        val open = android.app.PendingIntent.getActivity(
            context,
            41,
            android.content.Intent(context, MainActivity::class.java)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP),
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or
                android.app.PendingIntent.FLAG_IMMUTABLE,
        )
        manager.notify(
            41,
            androidx.core.app.NotificationCompat.Builder(context, "heat-update")
                .setSmallIcon(R.drawable.ic_stat_heat)
                .setContentTitle("HEAT")
                .setContentText("Aplikácia $version je pripravená")
                .setAutoCancel(true)
                .setContentIntent(open)
                .build(),
        )
    }

    fun installApp() {
        val pending = _appOffer.value ?: run {
            _message.tryEmit("Najprv skontroluj aktualizáciu")
            return
        }
        val context = getApplication<Application>()
        // Without install permission this only opens the settings screen, so the user has to call
        // again.
        if (!context.packageManager.canRequestPackageInstalls()) {
            context.startActivity(
                android.content.Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    android.net.Uri.parse("package:${context.packageName}"),
                ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            _message.tryEmit("Povoľ inštaláciu z tohto zdroja a skús znova")
            return
        }
        // Install and upload share watchJob, so starting either one cancels whichever transfer is
        // still running.
        watchJob?.cancel()
        watchJob = viewModelScope.launch {
            _transfer.value = Transfer("Sťahujem aplikáciu", null, true)
            val result = withContext(Dispatchers.IO) { installMsg(pending, this@HeatModel, context) }
            // Progress shows full only when the result is exactly the "awaiting confirmation"
            // text; any other result leaves it null.
            _transfer.value = Transfer(result, 1f.takeIf { result == "Inštalácia čaká na potvrdenie" }, false)
            _message.tryEmit(result)
        }
    }

    fun upload(uri: Uri) {
        if (_away.value) {
            _message.tryEmit("Súbor firmvéru sa nahráva len v domácej sieti")
            return
        }
        val base = _base.value
        // With no base known, the call returns without a message.
        if (base.isEmpty()) return
        watchJob?.cancel()
        watchJob = viewModelScope.launch {
            val app = getApplication<Application>()
            // Size is -1 when the descriptor is missing, its length is unknown, or opening throws.
            val size = runCatching {
                app.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
            }.getOrDefault(-1L)
            // An unknown or zero size leaves progress null instead of starting at 0.
            _transfer.value = Transfer("Odosielam firmvér", 0f.takeIf { size > 0 }, true)
            val result = withContext(Dispatchers.IO) { uploadMsg(this@HeatModel, base, size, uri) }
            _transfer.value = Transfer(result, 1f.takeIf { result.startsWith("Firmvér nahratý") }, false)
            _message.tryEmit(result)
        }
    }
}
