/*
 * Binds a launch-at-login flag, applies it on invoke and returns the result.
 */
package name.dortalio.netmode.desktop

private class LaunchAtLoginSetter(
    private val launchAtLogin: LaunchAtLogin,
    private val enabled: Boolean,
) {
    suspend operator fun invoke(): Boolean = launchAtLogin.setEnabled(enabled)
}
