package sk.privelix.reg

// ---- API volania ----
suspend fun HeatApi.scanSensorsCall() = sensorScan(emptyMap())
