/*
 * Builds a collector that opens the window for each positive activation stamp; zero or negative
 * stamps are ignored.
 */
package name.dortalio.netmode.desktop

import kotlinx.coroutines.flow.FlowCollector

internal fun OpenWindowOnActivation(openWindow: () -> Unit) = FlowCollector<Long> { stamp ->
    if (stamp > 0) openWindow()
}
