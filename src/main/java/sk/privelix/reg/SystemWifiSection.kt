/*
 * Builds the Wi-Fi settings block: a connection line, SSID and password fields, and connect, scan
 * and forget actions. Field text, password visibility and the picker flag are MutableState owned
 * by the caller, so they outlive this composable and the caller sees every edit. Status and system
 * info are read on each recomposition. Every action calls the HeatModel directly.
 */
package sk.privelix.reg

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

@Composable
fun ColumnScope.SystemWifiSection(
    ip: String,
    model: HeatModel,
    statusState: State<Status?>,
    infoState: State<SystemInfo>,
    ssid: MutableState<String>,
    pass: MutableState<String>,
    showPass: MutableState<Boolean>,
    picker: MutableState<Boolean>,
) {
    // Status is null until one arrives, so wifiLine receives a null wifi value in that case.
    val s = statusState.value
    val rssi = infoState.value.rssi
    Text(wifiLine(s?.wifi, ip, rssi))
    OutlinedTextField(value = ssid.value, onValueChange = { ssid.value = it }, label = { ssidFieldLabel() }, singleLine = true, modifier = Modifier.fillMaxWidth())
    // Text stays masked unless showPass is true; the icon below flips that flag.
    OutlinedTextField(
        value = pass.value, onValueChange = { pass.value = it }, label = { passwordFieldLabel() },
        visualTransformation = if (showPass.value) VisualTransformation.None else PasswordVisualTransformation(),
        singleLine = true, modifier = Modifier.fillMaxWidth(),
        trailingIcon = {
            IconButton(onClick = { showPass.value = !showPass.value }) {
                // The icon shows the action a tap performs: an eye while hidden, a struck eye
                // while visible.
                Icon(if (showPass.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility, contentDescription = "Heslo")
            }
        },
    )
    // A blank SSID makes the tap do nothing, without feedback; the password is sent as typed, even
    // when empty.
    Button(onClick = { if (ssid.value.isNotBlank()) model.connectWifi(ssid.value, pass.value) }, modifier = Modifier.fillMaxWidth()) { connectButtonText() }
    // Sets the picker flag and starts a scan in one click, so the caller can show results as they
    // come in.
    OutlinedButton(onClick = { picker.value = true; model.startScan() }, modifier = Modifier.fillMaxWidth()) { scanButtonText() }
    TextButton(onClick = { model.forgetWifi() }) { forgetButtonText() }
}
