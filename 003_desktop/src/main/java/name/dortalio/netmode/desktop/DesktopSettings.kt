/*
 * User settings for the desktop app, held as an immutable value; by default the light theme, pro
 * mode and alerts are off, the probe set is MID, checks run every minute and on network changes,
 * and there are no personal sites.
 */
package name.dortalio.netmode.desktop

import name.dortalio.netmode.core.model.ProbeSet
import name.dortalio.netmode.core.region.CustomProbe

data class DesktopSettings(
    val lightTheme: Boolean = false,
    val proMode: Boolean = false,
    val alertOnModeChange: Boolean = false,
    val probeSet: ProbeSet = ProbeSet.MID,
    val intervalMinutes: Int = 1,
    val onNetworkChange: Boolean = true,
    val personalSites: List<CustomProbe> = emptyList(),
)
