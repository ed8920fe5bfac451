/*
 * Exposes the repository's refresh as a no-argument function object for callers.
 */
package name.dortalio.netmode.desktop

private class StatusRefreshAction2(private val repository: DesktopStatusRepository) : () -> Unit {
    override fun invoke() {
        repository.refresh()
    }
}
