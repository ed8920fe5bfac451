/*
 * Restores, raises and focuses the Compose window's underlying AWT frame.
 */
package name.dortalio.netmode.desktop

import androidx.compose.ui.window.FrameWindowScope

import java.awt.Frame

/**
 * Un-minimizes and focuses the window.
 */
internal fun FrameWindowScope.bringWindowToFront() {
    // Setting NORMAL also clears a maximized state, not only minimized.
    window.extendedState = Frame.NORMAL
    window.toFront()
    window.requestFocus()
}
