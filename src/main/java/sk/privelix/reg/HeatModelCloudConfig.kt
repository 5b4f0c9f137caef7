/*
 * Forwards a body map unchanged to HeatApi's cloud call and returns its result.
 */
package sk.privelix.reg

internal suspend fun HeatApi.cloudConfig(body: Map<String, Any>) = cloud(body)
