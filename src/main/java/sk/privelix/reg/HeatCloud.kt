package sk.privelix.reg

/**
 * Fixed remote endpoints; the link is a TLS WebSocket.
 */
object HeatCloud {
    /** Cloud endpoint (WebSocket). */
    const val LINK = "wss://heat.example/link"

    /** APK version manifest. */
    const val APK = "https://heat.example/apk/heat-version.json"
}
