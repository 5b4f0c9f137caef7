/*
 * Shows the heat source state from the latest status and offers two kinds of control. The three
 * mode buttons call model.source at once. The heat pump fields are local edits, sent together by
 * one button through model.heatpump. Missing source or heatpump data falls back to a
 * default-constructed object, so the screen renders before a status arrives.
 */
package sk.privelix.reg

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Zdroj tepla: prepínanie režimu a nastavenie tepelného čerpadla.
@Composable
fun SourceScreen(model: HeatModel) {
    val status by model.status.collectAsState()
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        // Source() defaults stand in when the status or its source is null.
        val src = status?.source ?: Source()
        Text("Zdroj tepla", style = MaterialTheme.typography.titleLarge)
        Text("Fáza ${src.phase} · cieľ ${src.target}")
        if (src.switching) Text("Prepína sa")
        Text("Špirála ${if (src.coil) "zapnutá" else "vypnutá"} ${status?.spiral.orEmpty()}")
        Row {
            // Each pair is the mode key sent to the model and the label shown.
            listOf("auto" to "Automaticky", "hp" to "Čerpadlo", "spiral" to "Špirála").forEach { (mode, label) ->
                OutlinedButton({ model.source(mode) }) { Text(label) }
            }
        }
        val hp = status?.heatpump ?: HeatPump()
        // All five states are keyed on hp. A heatpump value that is not equal to the previous one
        // reseeds every field and drops unsaved edits.
        val on = remember(hp) { mutableStateOf(hp.enabled) }
        val below = remember(hp) { mutableStateOf(hp.on_below.toString()) }
        val above = remember(hp) { mutableStateOf(hp.off_above.toString()) }
        // Stored seconds are shown divided by 60.
        val minOn = remember(hp) { mutableStateOf((hp.min_on_s / 60).toString()) }
        val minOff = remember(hp) { mutableStateOf((hp.min_off_s / 60).toString()) }
        Text("Tepelné čerpadlo", style = MaterialTheme.typography.titleMedium)
        Toggle("Čerpadlo povolené", on.value) { on.value = it }
        Num("Zapnúť pod °C", below.value) { below.value = it }
        Num("Vypnúť nad °C", above.value) { above.value = it }
        Num("Min. chod min", minOn.value) { minOn.value = it }
        Num("Min. stoj min", minOff.value) { minOff.value = it }
        Button({
            model.heatpump(on.value, below.value.toDoubleOrNull() ?: hp.on_below, above.value.toDoubleOrNull() ?: hp.off_above,
                minOn.value.toIntOrNull() ?: (hp.min_on_s / 60), minOff.value.toIntOrNull() ?: (hp.min_off_s / 60))
        }, Modifier.fillMaxWidth()) { Text("Uložiť čerpadlo") }
    }
}
