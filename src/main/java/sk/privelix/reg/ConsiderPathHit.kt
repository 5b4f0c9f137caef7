package sk.privelix.reg

/** Hľadanie zariadenia doma pre výber cesty v considerPath. */
suspend fun HeatModel.homeHit(): HeatModel.HomeHit? = findHome()
