/*
 * Packs the hysteresis, summer and frost thresholds into one keyed body for delivery.
 */
package sk.privelix.reg

internal suspend fun HeatModel.deliverTimes(
    hyst: Double,
    summer: Double,
    frostOut: Double,
    frostRet: Double,
) {
    val body =
        mapOf(
            "hysteresis" to hyst,
            "summer_c" to summer,
            "frost_out_c" to frostOut,
            "frost_ret_c" to frostRet,
        )

    // The same map goes both with the /api/config path and into the timesConfig lambda.
    deliver("/api/config", body) { it.timesConfig(body) }
}
