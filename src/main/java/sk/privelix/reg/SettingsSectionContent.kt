/*
 * Edits five heating-curve parameters as text held in caller-owned states and saves them through
 * model.curve; nothing reaches the model until the button is pressed, which stays disabled while
 * configReadyState is false.
 */
package sk.privelix.reg

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@Composable internal fun ColumnScope.SettingsSectionContent(
    model: HeatModel,
    mode: String,
    slopeState: MutableState<String>,
    shiftState: MutableState<String>,
    trefState: MutableState<String>,
    eminState: MutableState<String>,
    emaxState: MutableState<String>,
    configReadyState: State<Boolean>,
) {
    // Delegated vars write straight into the caller's states, so each Num edit updates them.
    var slope by slopeState
    var shift by shiftState
    var tref by trefState
    var emin by eminState
    var emax by emaxState
    val configReady by configReadyState
    Num("Sklon", slope) { slope = it }
    Num("Posun °C", shift) { shift = it }
    Num("Referencia °C", tref) { tref = it }
    Num("Minimum °C", emin) { emin = it }
    Num("Maximum °C", emax) { emax = it }
    Button(
        { model.curve(slope.toDoubleOrNull() ?: 0.8, shift.toDoubleOrNull() ?: 0.0, tref.toDoubleOrNull() ?: 20.0, emin.toDoubleOrNull() ?: 18.0, emax.toDoubleOrNull() ?: 45.0, true, if (mode == "equitherm") "equitherm" else "simple") },
        Modifier.fillMaxWidth(),
        enabled = configReady,
    ) { Text("Uložiť krivku") }
}
