/*
 * Downloads the app package named in a manifest, publishing progress through the model's transfer
 * state. It then checks the size and an optional SHA-256 digest and opens the system installer
 * through a file provider. Any exception on the way is caught and its message returned, so callers
 * always get a status string rather than an error.
 */
package sk.privelix.reg

import android.app.Application
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import okhttp3.Request

suspend fun installAppMsg(manifest: AppManifest, model: HeatModel, application: Application): String {
    return runCatching {
        // A missing or blank public URL falls back to the manifest's url.
        val url = manifest.publicUrl?.takeIf { it.isNotBlank() } ?: manifest.url
        check(url.startsWith("https://")) { "adresa" }
        val response = model.remoteClient().newCall(Request.Builder().url(url).build()).execute()
        val body = response.body ?: error("súbor")
        // The response is closed before the following check throws, so a failed response is not
        // left open.
        if (!response.isSuccessful) response.close()
        check(response.isSuccessful) { "súbor" }
        val total = body.contentLength()
        val file = File(application.cacheDir, "heat-${manifest.versionName}.apk")
        val digest = MessageDigest.getInstance("SHA-256")
        var read = 0L
        body.byteStream().use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(8192)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    digest.update(buffer, 0, n)
                    read += n
                    // With an unknown length, fraction and percent stay null and the label has no
                    // number; 512000 of 1024000 bytes gives 0.5 and "50 %".
                    val fraction = if (total > 0) (read.toFloat() / total).coerceIn(0f, 1f) else null
                    val percent = if (total > 0) (read * 100 / total).toInt() else null
                    val label = percent?.let { "Sťahujem aplikáciu $it %" } ?: "Sťahujem aplikáciu"
                    model._transfer.value = Transfer(label, fraction, true)
                }
            }
        }
        // A download this small cannot be a complete package
        check(read >= 100_000) { "súbor" }
        manifest.sha256?.takeIf { it.isNotBlank() }?.let { expected ->
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            check(actual.equals(expected, ignoreCase = true)) { "odtlačok" }
        }
        val uri = FileProvider.getUriForFile(application, "eu.ihsv.heat.files", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        application.startActivity(intent)
        "Inštalácia čaká na potvrdenie"
    }.getOrElse { it.message ?: "inštalácia zlyhala" }
}
