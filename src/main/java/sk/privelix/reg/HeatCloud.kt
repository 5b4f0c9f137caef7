package sk.privelix.reg

/**
 * Remote endpoints (the heat.link and heat.apk system properties override them); the link is a TLS WebSocket.
 */
object HeatCloud {
    /** Cloud endpoint (WebSocket). */
    val LINK: String get() = System.getProperty("heat.link", "wss://heat.example/link")

    /** APK version manifest. */
    val APK: String get() = System.getProperty("heat.apk", "https://heat.example/apk/heat-version.json")
}
