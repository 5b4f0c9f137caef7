/*
 * Exposes findHome as an extension that returns its HomeHit or null.
 */
package sk.privelix.reg

suspend fun HeatModel.heatModelHitFindHome(): HeatModel.HomeHit? = findHome()
