package sk.privelix.reg

/** Send the hysteresis values through the config endpoint. */
internal suspend fun HeatApi.saveHysteresis(body: Map<String, Double>) { config(body) }
