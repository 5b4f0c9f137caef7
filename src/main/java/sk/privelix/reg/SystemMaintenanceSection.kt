/*
 * Lays out the maintenance controls in a column: reboot, pick a firmware file, an upload progress
 * bar and a factory-reset request. Reboot calls the model directly. The file pick and the reset
 * hand off to the caller's launcher and flag.
 */
package sk.privelix.reg

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
fun ColumnScope.SystemMaintenanceSection(
    model: HeatModel,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    factory: MutableState<Boolean>,
) {
    OutlinedButton(onClick = { model.reboot() }, modifier = Modifier.fillMaxWidth()) { rebootButtonText() }
    OutlinedButton(onClick = { launcher.launch("*/*") }, modifier = Modifier.fillMaxWidth()) { firmwareButtonText() }
    // Only show transfers belonging to the firmware upload
    TransferBar(model) { it.text.startsWith("Odosielam") || it.text.startsWith("Firmvér nahratý") || it.text.startsWith("OTA") }
    // Only raises the caller's flag and resets nothing itself, so the owner of that state decides
    // what happens once it becomes true.
    TextButton(onClick = { factory.value = true }) { factoryButtonText() }
}
