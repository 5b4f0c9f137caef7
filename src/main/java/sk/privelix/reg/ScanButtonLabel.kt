/*
 * Labels a button from the scan state: one text while scanning, another once scanning has stopped.
 */
package sk.privelix.reg

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
fun RowScope.ScanButtonLabel(
    scanState: State<Scan>,
) {
    val s = scanState.value
    Text(if (s.scanning) "Hľadám" else "Hľadať znova")
}
