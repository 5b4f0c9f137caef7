package sk.privelix.reg

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

/** The current transfer's text and progress, when [filter] takes it as this section's own. */
@Composable
internal fun TransferBar(model: HeatModel, filter: (Transfer) -> Boolean) {
    val t by model.transfer.collectAsState()
    if (t.text.isEmpty() || !filter(t)) return
    Text(t.text)
    t.fraction?.let { f -> LinearProgressIndicator({ f }, Modifier.fillMaxWidth()) }
}
