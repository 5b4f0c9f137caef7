/*
 * Holds an app manifest's version, URLs and SHA-256, all with defaults.
 */
package sk.privelix.reg

data class AppManifest(
    val versionName: String = "",
    val versionCode: Int = 0,
    val publicUrl: String = "",
    val url: String = "",
    val sha256: String = ""
)
