package sk.privelix.reg

/** Reset na výrobné nastavenia (prázdne telo požiadavky). */
suspend fun factoryCall(api: HeatApi) {
    // The call takes a body map, so an empty one is sent.
    api.factory(emptyMap<String, Any?>())
}
