/*
 * Forwards a map of boolean flags unchanged to HeatApi's config call.
 */
package sk.privelix.reg

internal suspend fun HeatApi.stopLegionellaConfig(body: Map<String, Boolean>) = config(body)
