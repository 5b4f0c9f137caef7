/*
 * Forwards a map of numeric settings unchanged to HeatApi's config call.
 */
package sk.privelix.reg

internal suspend fun HeatApi.timesConfig(body: Map<String, Double>) = config(body)
