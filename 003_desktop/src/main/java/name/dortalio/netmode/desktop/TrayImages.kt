/*
 * Builds the tray icon painter from the mode's vector icon, with a background and tint chosen per
 * platform. macOS gets a black glyph with no background, relying on the template-image property.
 * Windows gets a segment-colored background, or the system high-contrast colors while high
 * contrast is on. Other platforms get the plain vector painter. On Windows, contrast settings come
 * from AWT desktop properties and are refreshed by a listener that lasts as long as the
 * composition.
 */
package name.dortalio.netmode.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import java.awt.Color as AwtColor
import java.awt.SystemColor
import java.awt.Toolkit
import java.beans.PropertyChangeListener
import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.ui.mode.ModeVisuals

/**
 * These are the same keys readTrayContrast reads, so a change to any one of them re-reads the
 * whole contrast state.
 */
private val contrastProperties = listOf(
    "win.highContrast.on",
    "win.frame.textColor",
    "win.frame.backgroundColor",
)

/** Enables template images for the macOS tray. */
fun configureTrayImages() {
    if (TrayPlatform.current() == TrayPlatform.MAC) {
        System.setProperty("apple.awt.enableTemplateImages", "true")
    }
}

/** Native tray icon for the current mode/profile segment and fixed OS treatment. */
@Composable
fun rememberStatusTrayPainter(
    mode: NetworkMode,
    profile: RegionProfile,
    pro: Boolean,
    dark: Boolean,
): Painter {
    // The platform is detected once and remembered across recompositions.
    val platform = remember { TrayPlatform.current() }
    return statusTrayPainter(
        mode = mode,
        profile = profile,
        pro = pro,
        dark = dark,
        platform = platform,
        contrast = rememberTrayContrast(platform),
    )
}

/** Tray icon for an explicit platform and contrast setting. */
@Composable
fun statusTrayPainter(
    mode: NetworkMode,
    profile: RegionProfile,
    pro: Boolean,
    dark: Boolean,
    platform: TrayPlatform,
    contrast: TrayContrast = TrayContrast(),
): Painter {
    val painter = rememberVectorPainter(ModeVisuals.statusIcon(mode))
    // Other platforms get the bare vector painter with no wrapping.
    if (platform == TrayPlatform.OTHER) return painter
    // Without high contrast, the segment color is used, falling back to the ramp's c400 when
    // segmentColor returns null.
    val background = when {
        platform == TrayPlatform.MAC -> null
        contrast.enabled -> contrast.background
        else -> ModeVisuals.segmentColor(mode, profile, pro, dark) ?: ModeVisuals.ramp(mode, profile).c400
    }
    // The `!!` holds because the MAC and high-contrast cases are excluded before it. A background
    // with luminance 0.5 exceeds .179 and gets a black glyph; one at 0.1 gets white.
    val isLightBackground = platform != TrayPlatform.MAC && !contrast.enabled && background!!.luminance() > .179f
    val tint = when {
        platform == TrayPlatform.MAC -> Color.Black
        contrast.enabled -> contrast.foreground
        isLightBackground -> Color.Black
        else -> Color.White
    }
    // A new StatusTrayPainter is built only when one of these keys changes.
    return remember(painter, platform, background, tint, contrast.enabled) {
        StatusTrayPainter(painter, platform, background, tint, contrast.enabled)
    }
}

/** Windows exposes high-contrast changes as AWT desktop-property notifications. */
@Composable
private fun rememberTrayContrast(platform: TrayPlatform): TrayContrast {
    // Non-Windows platforms use the default TrayContrast and register no listeners.
    if (platform != TrayPlatform.WINDOWS) return TrayContrast()
    val toolkit = remember { Toolkit.getDefaultToolkit() }
    val contrast = remember { mutableStateOf(readTrayContrast(toolkit)) }
    DisposableEffect(toolkit) {
        val listener = PropertyChangeListener { contrast.value = readTrayContrast(toolkit) }
        contrastProperties.forEach { toolkit.addPropertyChangeListener(it, listener) }
        // The value is re-read after the listeners are added, so a change made between the first
        // read and registration is not lost.
        contrast.value = readTrayContrast(toolkit)
        onDispose { contrastProperties.forEach { toolkit.removePropertyChangeListener(it, listener) } }
    }
    return contrast.value
}

private fun readTrayContrast(toolkit: Toolkit): TrayContrast {
    // Only a Boolean true counts as enabled. The colors fall back to SystemColor values when a
    // property is missing or is not an AWT Color.
    val enabled = toolkit.getDesktopProperty("win.highContrast.on") == true
    val foreground = Color((toolkit.getDesktopProperty("win.frame.textColor") as? AwtColor ?: SystemColor.windowText).rgb)
    val background = Color((toolkit.getDesktopProperty("win.frame.backgroundColor") as? AwtColor ?: SystemColor.window).rgb)
    return TrayContrast(enabled, foreground, background)
}
