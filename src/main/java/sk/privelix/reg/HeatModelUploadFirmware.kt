package sk.privelix.reg

import android.app.Application
import android.net.Uri

import okhttp3.Request

internal suspend fun HeatModel.uploadFirmware(root: String, len: Long, uri: Uri): String {
    // Any failure is reported as a message instead of being thrown.
    return runCatching {
        val body = HeatModelUploadBody(len, getApplication<Application>().contentResolver, uri, this@uploadFirmware)
        val builder = Request.Builder().url("$root/api/system/ota").post(body)
        // An empty password sends no header.
        val pwd = ApiFactory.password.get()
        if (pwd.isNotEmpty()) builder.header("X-Setup-Password", pwd)
        // execute blocks until the whole body is sent and answered.
        ApiFactory.client().newCall(builder.build()).execute().use {
            if (it.isSuccessful) "Firmvér nahratý, jednotka sa reštartuje" else "OTA zlyhala (${it.code})"
        }
    }.getOrElse { it.message ?: "OTA zlyhala" }
}
