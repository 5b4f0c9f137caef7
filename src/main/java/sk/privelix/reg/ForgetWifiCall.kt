package sk.privelix.reg

/** Zabudnúť WiFi (prázdne telo požiadavky). */
suspend fun forgetWifiCall(api: HeatApi) {
    // The call takes a body map, so an empty one is sent.
    api.forget(emptyMap<String, Any?>())
}
