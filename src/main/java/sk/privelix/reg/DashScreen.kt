/*
 * Shows the unit's live state and lets each circuit be switched and given a new setpoint. It
 * collects status, offline, away and handoff from the model and asks for a refresh whenever the
 * screen enters composition. Until a status exists it shows only a waiting line and the navigation
 * buttons. Each circuit card's title opens circuit/{n}. Its switch and setpoint field hold local
 * edits that reach the model only when the card's save button calls model.circuit.
 */
package sk.privelix.reg

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

// Prehľad: živý stav jednotky, okruhy a cesty na ďalšie obrazovky.
@Composable
fun DashScreen(model: HeatModel, nav: NavHostController) {
    val status by model.status.collectAsState()
    val offline by model.offline.collectAsState()
    val away by model.away.collectAsState()
    val handoff by model.handoff.collectAsState()
    // Runs each time the dash enters composition, including a return from another screen.
    LaunchedEffect(Unit) { model.refresh() }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        // handoff takes precedence over away; the offline line is shown independently of both.
        if (handoff) Text("Prepínam na vzdialené spojenie")
        else if (away) Text("Mimo domu, cez cloud")
        if (offline) Text("Jednotka je offline")
        // A local copy lets the null check smart-cast, which the delegated property does not
        // allow.
        val s = status
        if (s == null) Text("Čakám na stav jednotky") else {
            // With no outdoor entry the value is null and ok is false, so tempText prints a dash.
            Text("Vonku ${tempText(s.outdoor?.c, s.outdoor?.ok == true)}", style = MaterialTheme.typography.titleMedium)
            Text("Zásobník ${tempText(s.tank?.c, s.tank?.ok == true)}")
            s.circuits.orEmpty().forEach { c ->
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Column(Modifier.padding(8.dp)) {
                        Text(c.name?.takeIf { it.isNotBlank() } ?: "Okruh ${c.n}", style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.clickable { nav.navigate("circuit/${c.n}") })
                        Text("Spiatočka ${tempText(c.return_c, c.return_ok)} · účinná ${c.setpoint_eff} °C")
                        Text("Čerpadlo ${if (c.pump) "beží" else "stojí"} · ${c.state} ${c.reason}")
                        // Keyed on n alone, so a refreshed status keeps what the user set; the
                        // status value seeds the state only the first time this n is composed.
                        val on = remember(c.n) { mutableStateOf(c.enabled) }
                        val sp = remember(c.n) { mutableStateOf(c.setpoint.toString()) }
                        Toggle("Zapnutý okruh ${c.n}", on.value) { on.value = it }
                        Num("Žiadaná teplota okruhu ${c.n}", sp.value) { sp.value = it }
                        // A comma becomes a dot, so "21,5" parses to 21.5. Text that still does
                        // not parse sends the circuit's current setpoint. The switch value is
                        // always sent, changed or not.
                        Button({ model.circuit(c.n, on.value, sp.value.replace(',', '.').toDoubleOrNull() ?: c.setpoint) }) {
                            Text("Uložiť okruh ${c.n}")
                        }
                    }
                }
            }
            val hp = s.heatpump
            if (hp != null) Text("Tepelné čerpadlo ${if (hp.on) "beží" else "stojí"} · ${hp.state}")
            s.source?.let { Text("Zdroj ${it.phase} → ${it.target}") }
            Text("Regulácia ${s.regulation}")
            // joinToString uses its default ", " separator.
            if (!s.faults.isNullOrEmpty()) Text("Poruchy: ${s.faults.joinToString()}")
            Text(wifiLine(s.wifi, s.wifi?.ip.orEmpty(), s.rssi))
        }
        OutlinedButton({ nav.navigate("source") }, Modifier.fillMaxWidth()) { Text("Zdroj tepla") }
        OutlinedButton({ nav.navigate("settings") }, Modifier.fillMaxWidth()) { Text("Nastavenia") }
        OutlinedButton({ nav.navigate("system") }, Modifier.fillMaxWidth()) { Text("Systém") }
    }
}
