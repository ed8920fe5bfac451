package name.dortalio.netmode.desktop

import androidx.compose.ui.window.ApplicationScope

/**
 * Lets exitApplication be passed wherever a () -> Unit callback is expected.
 */
private class ExitApplicationReference(private val receiver: ApplicationScope) : () -> Unit {
    override fun invoke() {
        receiver.exitApplication()
    }
}
