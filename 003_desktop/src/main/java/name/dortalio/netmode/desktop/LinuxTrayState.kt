/*
 * Holds one immutable tray snapshot; the menu reads its language, pro and login flags.
 */
package name.dortalio.netmode.desktop

import name.dortalio.netmode.core.model.NetworkMode

data class LinuxTrayState(
    val mode: NetworkMode,
    val tooltip: String,
    val pro: Boolean,
    val login: Boolean,
    val loginAvailable: Boolean,
    val language: String,
)
