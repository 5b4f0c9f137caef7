/*
 * Passes the boolean map straight to config, returning its result.
 */
package sk.privelix.reg

suspend fun HeatApi.startLegionellaCall(body: Map<String, Boolean>) =
    config(body)
