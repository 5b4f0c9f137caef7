/*
 * Downloads the manifest JSON from HeatCloud.APK and parses it with Gson. Any exception or
 * non-success status yields null instead.
 */
package sk.privelix.reg

import okhttp3.Request

internal suspend fun HeatModel.fetchManifest(): AppManifest? = runCatching {
    val resp = remoteClient().newCall(Request.Builder().url(HeatCloud.APK).build()).execute()
    val s = resp.body?.string().orEmpty()
    check(resp.isSuccessful) { "http" }
    ApiFactory.gson().fromJson(s, AppManifest::class.java)
}.getOrNull()
