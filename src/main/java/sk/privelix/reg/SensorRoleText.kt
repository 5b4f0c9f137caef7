package sk.privelix.reg

import androidx.compose.runtime.State

/** Slovak name of a sensor role; the return and supply roles carry their circuit's name. */
internal fun sensorRole(statusState: State<Status?>, role: String): String {
    fun circuit(n: Int) = statusState.value?.circuits?.firstOrNull { it.n == n }?.name?.takeIf { it.isNotBlank() } ?: "okruh $n"
    return when (role) {
        "RETURN_1" -> "Spiatočka – ${circuit(1)}"
        "RETURN_2" -> "Spiatočka – ${circuit(2)}"
        "OUTDOOR" -> "Vonku"
        "TANK" -> "Zásobník"
        "SUPPLY_1" -> "Prívod – ${circuit(1)}"
        else -> role
    }
}
