package name.dortalio.netmode.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Fills the window with the palette's background; the screens take their colors explicitly. */
@Composable
fun NetModeTheme(dark: Boolean, content: @Composable () -> Unit) {
    val colors = if (dark) NetModeColors.Dark else NetModeColors.Light
    Box(Modifier.fillMaxSize().background(colors.bg)) { content() }
}
