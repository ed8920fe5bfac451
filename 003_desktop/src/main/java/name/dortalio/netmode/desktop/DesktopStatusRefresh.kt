package name.dortalio.netmode.desktop

/**
 * Lets refresh be passed wherever a () -> Unit callback is expected.
 */
private class DesktopStatusRefresh(private val receiver: DesktopStatusRepository) : () -> Unit {
    override fun invoke() {
        receiver.refresh()
    }
}
