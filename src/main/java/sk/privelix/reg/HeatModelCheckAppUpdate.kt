/*
 * Fetches the app manifest off the main thread and compares its versionCode with the installed
 * version. A higher code publishes the manifest as the offer, and anything else clears the offer
 * and the update notification.
 */
package sk.privelix.reg

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HeatModel.checkAppUpdate(announce: Boolean) {
    val m = withContext(Dispatchers.IO) { fetchManifest() }
    // announce only gates the failure and up-to-date messages.
    if (m == null) {
        if (announce) _message.tryEmit("Kontrola aplikácie zlyhala")
        return
    }
    val cur = installedVersion()
    if (m.versionCode > cur) {
        _appOffer.value = m
        notifyUpdate(m.versionName)
        _message.tryEmit("Je aplikácia ${m.versionName}")
    } else {
        _appOffer.value = null
        notifyUpdate(null)
        if (announce) _message.tryEmit("Aplikácia je aktuálna")
    }
}
