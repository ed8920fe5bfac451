/*
 * Turns the Compose application's exit into a no-argument function that callers can hold.
 */
package name.dortalio.netmode.desktop

import androidx.compose.ui.window.ApplicationScope

private class ExitApplicationReference(private val application: ApplicationScope) : () -> Unit {
    override fun invoke() {
        application.exitApplication()
    }
}
