/*
 * Forwards a string-valued body unchanged to the regulation call; setRegulation sends only the
 * mode key.
 */
package sk.privelix.reg

internal suspend fun HeatApi.sendRegulation(body: Map<String, String>) { regulation(body) }
