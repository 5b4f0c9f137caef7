/*
 * Lets the user reach a unit by typing an address, discovering one, calling joinAp, saving the
 * unit password or pairing with a code, each through one HeatModel call. It reads base, offline,
 * away and status from the model as Compose state. The three text fields keep their text in
 * rememberSaveable, so it survives rotation. Nothing here checks the input; each button passes the
 * raw text on.
 */
package sk.privelix.reg

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

// Úvodná obrazovka: nájsť jednotku, zadať adresu, heslo alebo kód na spárovanie.
@Composable
fun ConnectScreen(model: HeatModel, nav: NavHostController) {
    val base by model.base.collectAsState()
    val offline by model.offline.collectAsState()
    val away by model.away.collectAsState()
    val status by model.status.collectAsState()
    // rememberSaveable keeps the typed text through configuration changes and saved-state restore.
    var address by rememberSaveable { mutableStateOf("") }
    var pass by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    // Once a status arrives, or the relay is in use, the dash takes over.
    val ready = status != null || away
    // Keyed on ready, so it runs again when ready flips; if ready is already true on first
    // composition it navigates at once. popUpTo with inclusive removes connect from the back
    // stack, so Back from dash does not return here.
    LaunchedEffect(ready) { if (ready) nav.navigate("dash") { popUpTo("connect") { inclusive = true } } }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Pripojenie k jednotke", style = MaterialTheme.typography.titleLarge)
        Text(if (base.isEmpty()) "Adresa nie je zadaná" else "Adresa: $base")
        // away is checked first, so when both away and offline are true only the cloud text shows.
        Text(if (away) "Mimo domu, cez cloud" else if (offline) "Jednotka je offline" else "Jednotka je online")
        OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth(), label = { Text("Adresa jednotky") }, singleLine = true)
        // The address goes to the model untrimmed.
        Button({ model.open(address) }, Modifier.fillMaxWidth()) { Text("Otvoriť") }
        Button({ model.discover() }, Modifier.fillMaxWidth()) { Text("Nájsť jednotku") }
        OutlinedButton({ model.joinAp() }, Modifier.fillMaxWidth()) { Text("Pripojiť sa na sieť heat_reg") }
        OutlinedTextField(pass, { pass = it }, Modifier.fillMaxWidth(), label = { Text("Heslo jednotky") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation())
        // The password goes to the model as typed, even when empty.
        OutlinedButton({ model.rememberPassword(pass) }, Modifier.fillMaxWidth()) { Text("Uložiť heslo") }
        OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("Kód na spárovanie") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        OutlinedButton({ model.joinWithCode(code) }, Modifier.fillMaxWidth()) { Text("Spárovať kódom") }
    }
}
