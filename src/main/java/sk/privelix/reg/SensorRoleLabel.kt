/*
 * Row label showing the sensorRole text for a role and the current status state.
 */
package sk.privelix.reg

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

@Composable internal fun RowScope.SensorRoleLabel(role: String, statusState: State<Status?>) {
    // One line at 13 sp, ellipsized when the row is narrow.
    Text(sensorRole(statusState, role), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
