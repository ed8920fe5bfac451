/*
 * Closes the status repository when the owning Compose disposable effect leaves.
 */
package name.dortalio.netmode.desktop

import androidx.compose.runtime.DisposableEffectResult

private class StatusRepositoryDisposer(
    private val repository: DesktopStatusRepository,
) : DisposableEffectResult {
    override fun dispose() = repository.close()
}
