package sk.privelix.reg

/** Tepelné čerpadlo: odošle nastavenia v danom tele požiadavky. */
suspend fun heatpumpCall(api: HeatApi, body: Map<String, Any?>) {
    // The body is forwarded unchanged and unchecked; the caller builds it.
    api.heatpump(body)
}
