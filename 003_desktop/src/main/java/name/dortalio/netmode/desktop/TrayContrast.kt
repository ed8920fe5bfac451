/*
 * Holds tray colors; defaults draw black on white with contrast off.
 */
package name.dortalio.netmode.desktop

import androidx.compose.ui.graphics.Color

data class TrayContrast(
    val enabled: Boolean = false,
    val foreground: Color = Color.Black,
    val background: Color = Color.White,
)
