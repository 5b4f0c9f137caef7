/*
 * Renders one tonal button per fixed sensor role, so a found sensor can be assigned to that role
 * with a single click. Each button shows that role's label together with the current status.
 */
package sk.privelix.reg

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.FilledTonalButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

@Composable
fun FlowRowScope.SettingsSensorButtons(
    model: HeatModel,
    sensor: FoundSensor,
    status: State<Status?>,
) {
    // List order sets button order. Each string goes to model.assign unchanged, together with the
    // sensor's rom.
    val roles = listOf("RETURN_1","RETURN_2","OUTDOOR","TANK","SUPPLY_1")

    roles.forEach { role ->
        FilledTonalButton(
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
            onClick = { model.assign(role, sensor.rom) },
        ) {
            SensorRoleLabel(role, status)
        }
    }
}
