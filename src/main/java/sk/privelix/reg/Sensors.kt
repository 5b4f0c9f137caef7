/*
 * Found sensors and role records, with both lists defaulting to null.
 */
package sk.privelix.reg

data class Sensors(val found: List<FoundSensor>? = null, val roles: List<SensorRole>? = null)
