/*
 * Wraps the repository's refresh call as a plain no-argument function value.
 */
package name.dortalio.netmode.desktop

private class DesktopStatusRefresh(private val repository: DesktopStatusRepository) : () -> Unit {
    override fun invoke() {
        repository.refresh()
    }
}
