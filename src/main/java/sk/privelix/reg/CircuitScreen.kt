/*
 * Shows one circuit from a status snapshot: it looks up the circuit whose n equals ch and prints
 * its fields as Slovak text lines, or one line saying the unit does not report it.
 */
package sk.privelix.reg

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Detail jedného okruhu zo snímky stavu.
@Composable
fun CircuitScreen(snapshot: Status, ch: Int) {
    Column(Modifier.padding(16.dp)) {
        // A null circuits list and a missing match both give null here.
        val c = snapshot.circuits?.firstOrNull { it.n == ch }
        // return@Column leaves only the column's lambda, so nothing below is drawn.
        if (c == null) { Text("Okruh $ch jednotka nehlási"); return@Column }
        // A null or blank name falls back to "Okruh" with ch.
        Text(c.name?.takeIf { it.isNotBlank() } ?: "Okruh $ch", style = MaterialTheme.typography.titleLarge)
        Text(if (c.enabled) "Zapnutý" else "Vypnutý")
        Text("Žiadaná ${c.setpoint} °C, účinná ${c.setpoint_eff} °C")
        Text("Spiatočka ${tempText(c.return_c, c.return_ok)}")
        Text("Prívod ${tempText(c.supply_c, c.supply_ok)}")
        Text("Čerpadlo ${if (c.pump) "beží" else "stojí"}")
        // A null valve_pct shows a dash; a null valve adds nothing.
        Text("Ventil ${c.valve_pct?.let { "$it %" } ?: "—"} ${c.valve.orEmpty()}")
        Text("Stav ${c.state} (${c.reason})")
        if (c.eq_fallback) Text("Ekvitermia bez vonkajšieho snímača")
        Text("Čerpadlo min. chod ${c.min_on_s / 60} min, min. stoj ${c.min_off_s / 60} min")
    }
}
