package name.dortalio.netmode.desktop

import name.dortalio.netmode.core.model.NetEvent

/**
 * Orders history with the most recent events first.
 */
private fun newestFirst(): Comparator<NetEvent> = compareByDescending { it.at }
