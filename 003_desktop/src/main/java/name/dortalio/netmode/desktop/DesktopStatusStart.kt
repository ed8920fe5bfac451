/*
 * Exposes the repository's suspending start call as an invocable object.
 */
package name.dortalio.netmode.desktop

private class DesktopStatusStart(private val repository: DesktopStatusRepository) {
    suspend operator fun invoke() {
        repository.start()
    }
}
