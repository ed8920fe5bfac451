package name.dortalio.netmode.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import name.dortalio.netmode.ui.mode.UiTexts
import name.dortalio.netmode.ui.theme.NetModeColors

// The main window's content: the title row with its actions, and the
// optional error and login messages below it.
@Composable
private fun MainWindowContent(
    status: DesktopStatus,
    loginError: String?,
    colors: NetModeColors,
    language: String,
    onShareClick: (DesktopTarget?) -> Unit,
    statusRepository: DesktopStatusRepository
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // SpaceBetween keeps the title at the start and the actions at the end.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Label("NetMode", colors.text, 25, bold = true)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // The share action is always enabled and passes null rather than a target.
                Action(UiTexts.SHARE.resolve(language), colors.surface2, colors.text, true) { onShareClick(null) }
                // While a check runs, the button shows the checking text and is disabled, so a
                // second check cannot start until the current one finishes.
                Action(
                    if (status.checking) UiTexts.CHECKING.resolve(language) else UiTexts.CHECK_NOW.resolve(language),
                    colors.button,
                    colors.onButton,
                    enabled = !status.checking,
                    onClick = statusRepository::check
                )
            }
        }
        // Each message appears only when non-null, and both can show together, with the status
        // error above the login error.
        status.error?.let { Label(it, colors.text, size = 13, bold = false, modifier = Modifier.padding(12.dp)) }
        loginError?.let { Label(it, colors.text, size = 13, bold = false, modifier = Modifier.padding(12.dp)) }
    }
}
