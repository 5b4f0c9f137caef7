/*
 * Gathers unit maintenance. On entry it loads the system info and the Wi-Fi scan. It then shows
 * the unit's Wi-Fi section with a network picker, firmware, uptime and memory with the log,
 * maintenance actions with a confirmed factory reset, cloud switches and pairing, and a check and
 * install of a newer app. The local states for SSID, password, visibility, picker and the factory
 * dialog live here and are handed to the section composables that change them. Each TransferBar
 * filters the shared transfer by text prefix, so firmware and app progress show only in their own
 * section.
 */
package sk.privelix.reg

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Prefixes, matched with startsWith, that claim a transfer for the cloud section's bar. A text
 * beginning "Firmvér nahratý" also matches "Firmvér " and is excluded separately.
 */
private val WATCH = listOf("Pripravujem nahratie", "Firmvér ", "Jednotka ", "Sťahujem firmvér", "Sťahujem stránku", "Nahrávanie")

// Systém: Wi-Fi jednotky, údržba a firmvér, cloud a aktualizácia aplikácie.
@Composable
fun SystemScreen(model: HeatModel) {
    // Keyed on Unit, so both loads run once per entry to the screen.
    LaunchedEffect(Unit) { model.loadSystem(); model.loadScan() }
    val statusState = model.status.collectAsState()
    val infoState = model.system.collectAsState()
    val scanState = model.scan.collectAsState()
    val offer by model.appOffer.collectAsState()
    val ssid = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val showPass = remember { mutableStateOf(false) }
    val picker = remember { mutableStateOf(false) }
    val factory = remember { mutableStateOf(false) }
    // A cancelled pick gives a null uri, and nothing is uploaded.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(model::upload) }
    val info = infoState.value
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Wi-Fi jednotky", style = MaterialTheme.typography.titleMedium)
        // States, not values, are passed so the section can write ssid, pass, showPass and picker.
        SystemWifiSection(info.ip, model, statusState, infoState, ssid, pass, showPass, picker)
        if (picker.value) {
            // Tapping a network fills ssid and closes the picker.
            scanState.value.networks.orEmpty().forEach { n ->
                Text("${n.ssid} · ${n.rssi} dBm${if (n.open) " · otvorená" else ""}",
                    Modifier.fillMaxWidth().clickable { ssid.value = n.ssid; picker.value = false }.padding(vertical = 8.dp))
            }
            Row { OutlinedButton({ model.startScan() }) { ScanButtonLabel(scanState) } }
        }

        Text("Systém", style = MaterialTheme.typography.titleMedium)
        Text("Firmvér ${info.fw} · ID ${info.id}")
        // With whole seconds, an uptime of 7384 gives 7384 / 3600 = 2 h and 7384 % 3600 / 60 = 3
        // min.
        Text("Beží ${info.uptime / 3600} h ${info.uptime % 3600 / 60} min · pamäť ${info.heap} B (min. ${info.min_heap} B)")
        Text("Posledný reštart: ${info.reset} · ${if (info.time_valid) "čas je platný" else "čas nie je platný"}")
        info.logs.orEmpty().forEach { Text("${it.t} ${it.m}") }
        SystemMaintenanceSection(model, launcher, factory)
        // Confirm closes the dialog before calling model.factory; dismiss or a tap outside only
        // closes it.
        if (factory.value) AlertDialog(
            onDismissRequest = { factory.value = false },
            confirmButton = { TextButton({ factory.value = false; model.factory() }) { Text("Obnoviť") } },
            dismissButton = { TextButton({ factory.value = false }) { Text("Zrušiť") } },
            title = { Text("Obnoviť výrobné nastavenia?") },
        )

        Text("Cloud", style = MaterialTheme.typography.titleMedium)
        val cloud = statusState.value?.cloud
        // The switch shows status.cloud.remote and sends only the new value, so it moves once a
        // later status reports the change.
        Toggle("Vzdialený prístup", cloud?.remote == true) { model.unitCloud(mapOf("remote" to it)) }
        OutlinedButton({ model.shareCode() }, Modifier.fillMaxWidth()) { Text("Zdieľať kód") }
        // The pair code appears only when it is non-blank.
        if (!cloud?.pair_code.isNullOrBlank()) Text("Kód na spárovanie: ${cloud?.pair_code}")
        OutlinedButton({ model.pairPhone() }, Modifier.fillMaxWidth()) { Text("Spárovať tento telefón") }
        if (!cloud?.offer.isNullOrBlank()) {
            // The button lasts only while the status carries a non-blank offer.
            Button({ model.unitCloud(mapOf("apply" to true)) }, Modifier.fillMaxWidth()) { Text("Nainštalovať firmvér ${cloud?.offer}") }
        }
        // The watch goes on after the unit drops the offer, so its bar stands outside the offer.
        TransferBar(model) { t -> WATCH.any { t.text.startsWith(it) } && !t.text.startsWith("Firmvér nahratý") }

        Text("Aplikácia", style = MaterialTheme.typography.titleMedium)
        OutlinedButton({ model.checkApp() }, Modifier.fillMaxWidth()) { Text("Skontrolovať aplikáciu") }
        // With no app offer, neither the install button nor its transfer bar is shown.
        offer?.let { m ->
            Button({ model.installApp() }, Modifier.fillMaxWidth()) { Text("Nainštalovať aplikáciu ${m.versionName}") }
            // The app transfer is visible only while an offer exists, unlike the firmware bar.
            TransferBar(model) { it.text.startsWith("Sťahujem aplikáciu") || it.text.startsWith("Inštalácia") }
        }
    }
}
