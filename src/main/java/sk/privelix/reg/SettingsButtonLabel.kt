/*
 * Caption showing a running notice while running is true, otherwise a start-now prompt.
 */
package sk.privelix.reg

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable internal fun RowScope.SettingsButtonLabel(running: Boolean) {
    Text(if (running) "Ošetrenie beží" else "Spustiť teraz")
}
