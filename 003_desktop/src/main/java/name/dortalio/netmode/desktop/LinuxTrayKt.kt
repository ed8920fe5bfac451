@file:JvmName("LinuxTrayKt")

package name.dortalio.netmode.desktop

import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.ui.mode.ModeVisuals

/**
 * For example, StatusLowData becomes netmode-low-data-symbolic.
 */
fun symbolicIconName(mode: NetworkMode): String =
    "netmode-" + ModeVisuals.statusIcon(mode).name.removePrefix("Status")
        .replace(Regex("([a-z])([A-Z0-9])"), "$1-$2").lowercase() + "-symbolic"
