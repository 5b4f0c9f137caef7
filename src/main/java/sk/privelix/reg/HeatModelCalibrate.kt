/*
 * Validates a typed actual temperature, finds the role's steady sensor reading and stores a new
 * offset through writeOffset; each failed check emits a message and returns.
 */
package sk.privelix.reg

import kotlin.math.abs
import kotlin.math.round

/**
 * 1-bodová kalibrácia: nový offset = starý offset + (skutočná − nameraná c),
 * zaokrúhlený na 0.1 °C a orezaný na ±5 °C.
 */
suspend fun heatModelCalibrate(actual: String, model: HeatModel, role: String) {
    val a = actual.trim().replace(',', '.').toDoubleOrNull()
    if (a == null) {
        model._message.tryEmit("Zadaj skutočnú teplotu")
        return
    }
    if (a < -40.0 || a > 125.0) {
        model._message.tryEmit("Skutočná teplota je mimo rozsahu snímača")
        return
    }
    val roles = model._sensors.value.roles ?: emptyList()
    val current = roles.firstOrNull { it.role == role }
    if (current == null || current.rom.isBlank() || !current.ok) {
        model._message.tryEmit("Snímač nemá ustálenú teplotu")
        return
    }
    // For example, offset 0.3, reading 21.0 and actual 22.26 give 1.56, which rounds to 1.6.
    val corrected = current.offset + (a - current.c)
    val rounded = round(corrected * 10.0) / 10.0
    val newOffset = rounded.coerceIn(-5.0, 5.0)
    if (!model.writeOffset(role, newOffset, roles)) return
    // Only a corrected value above 5.05 in size was clipped, since smaller values round to within
    // ±5 anyway.
    model._message.tryEmit(
        if (abs(corrected) > 5.05) "Úprava je orezaná na ±5 °C"
        else "Kalibrácia uložená"
    )
}
