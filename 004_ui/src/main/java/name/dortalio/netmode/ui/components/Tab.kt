/*
 * Enumerates the bottom-navigation tabs, pairing each one with its icon from NetModeIcons.
 */
package name.dortalio.netmode.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

import name.dortalio.netmode.ui.icons.NetModeIcons

/** Bottom-nav tab id */
enum class Tab(val icon: ImageVector) {
    HOME(NetModeIcons.NavHome),
    DIAGNOSTICS(NetModeIcons.NavDiagnostics),
    JOURNAL(NetModeIcons.NavJournal),
    STATS(NetModeIcons.NavStats),
    SETTINGS(NetModeIcons.NavSettings),
}
