@file:OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)

package name.dortalio.netmode.desktop

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.runDesktopComposeUiTest
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.Rectangle
import java.awt.Robot
import java.awt.Window
import java.awt.event.KeyEvent
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import javax.swing.JCheckBoxMenuItem
import javax.swing.JMenuItem
import javax.swing.SwingUtilities
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.ui.mode.ModeVisuals
import name.dortalio.netmode.ui.mode.StatusLines

/** The tray card window, the Windows tray menu and the tray icons per mode. */
class TrayCardTest {
    @Test fun trayCardShowsTheStatusChecksOpensAndCloses() = LocalWeb { _, _ -> 200 to ByteArray(0) }.use { web ->
        val repository = localRepository(siteProfile(), web)
        val profile = repository.profile
        var opened = 0
        var dismissed = 0
        // The pointer on a tray icon in the screen's lower right corner.
        val screen = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.bounds
        val pointer = Point(screen.x + screen.width - 13, screen.y + screen.height - 16)
        Robot().apply { mouseMove(pointer.x, pointer.y); waitForIdle() }
        runDesktopComposeUiTest {
            setContent {
                val status by repository.state.collectAsState()
                TrayCardWindow(repository, status, "en", { dismissed++ }, { opened++ })
            }
            waitUntil(timeoutMillis = 10_000) { card() != null }
            val card = card()!!
            // It opens up and to the left of the pointer, at its real size.
            waitUntil(timeoutMillis = 10_000) { card.height > 0 && card.location == Point(pointer.x - card.width, pointer.y - card.height) }
            // Check runs a check, whose result the card then shows.
            act(card, "Check")
            waitUntil(timeoutMillis = 15_000) { repository.state.value.verdict != null }
            val status = repository.state.value
            val line = StatusLines.checkLine(status.verdict!!.checkedAt, status.verdict, "en")!!
            waitUntil(timeoutMillis = 10_000) { line in names(card) }
            val names = names(card)
            assertTrue(ModeVisuals.accessibilityLabel(status.mode, profile, false, "en") in names, "$names")
            assertTrue("Gov: yes" in names, "$names")
            assertEquals(listOf("gov.test/"), web.asked)
            act(card, "Open window")
            assertEquals(1, opened)
            SwingUtilities.invokeAndWait { card.dispatchEvent(WindowEvent(card, WindowEvent.WINDOW_LOST_FOCUS)) }
            assertEquals(1, dismissed)
            // Escape, as the card's drawing surface receives it.
            fun Component.all(): List<Component> = listOf(this) + (this as? Container)?.components.orEmpty().flatMap { it.all() }
            SwingUtilities.invokeAndWait {
                card.all().first { it.keyListeners.isNotEmpty() }.let {
                    it.dispatchEvent(KeyEvent(it, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED))
                }
            }
            assertEquals(2, dismissed)
        }
        repository.close()
    }

    @Test fun cardOpensBesideThePointerInsideTheWorkArea() {
        val work = Rectangle(0, 0, 1920, 1040)
        assertEquals(Point(1560, 600), trayCardPosition(Point(1900, 1030), Dimension(340, 430), work))
        assertEquals(Point(0, 0), trayCardPosition(Point(100, 20), Dimension(340, 430), work))
        assertEquals(Point(50, 10), trayCardPosition(Point(900, 500), Dimension(900, 600), Rectangle(50, 10, 400, 300)))
    }

    @Test fun windowsTrayMenuHandsOnEachAction() {
        val got = mutableListOf<LinuxTrayAction>()
        val state = LinuxTrayState(NetworkMode.OPEN, "NetMode", pro = true, login = false, loginAvailable = false, language = "en")
        val items = windowsTrayMenu(state, "Registry update failed", got::add).components.filterIsInstance<JMenuItem>()
        assertEquals(listOf("Check", "Open NetMode", "Expert mode", "Launch at login", "Registry update failed", "Exit"), items.map { it.text })
        assertEquals(listOf(true, true, true, false, false, true), items.map { it.isEnabled })
        assertEquals(listOf(true, false), items.filterIsInstance<JCheckBoxMenuItem>().map { it.isSelected })
        items.filter { it.isEnabled }.forEach { it.doClick(0) }
        assertEquals(listOf(LinuxTrayAction.CHECK, LinuxTrayAction.OPEN, LinuxTrayAction.PRO, LinuxTrayAction.EXIT), got)
    }

    @Test fun trayIconsTellTheModesApart() {
        val profile = siteProfile()
        var icons: List<Painter> = emptyList()
        runDesktopComposeUiTest {
            setContent {
                icons = listOf(
                    statusTrayPainter(NetworkMode.WHITELIST, profile, pro = true, dark = true, platform = TrayPlatform.WINDOWS),
                    statusTrayPainter(NetworkMode.FILTERED, profile, pro = true, dark = false, platform = TrayPlatform.WINDOWS),
                    statusTrayPainter(NetworkMode.OPEN, profile, pro = true, dark = true, platform = TrayPlatform.WINDOWS, contrast = TrayContrast(true, Color.Yellow, Color.Blue)),
                    statusTrayPainter(NetworkMode.WHITELIST, profile, pro = true, dark = true, platform = TrayPlatform.MAC),
                    statusTrayPainter(NetworkMode.WHITELIST, profile, pro = true, dark = true, platform = TrayPlatform.OTHER),
                )
            }
            waitForIdle()
        }
        val images = icons.map { icon ->
            BufferedImage(22, 22, BufferedImage.TYPE_INT_ARGB).also { it.createGraphics().drawImage(icon.toAwtImage(Density(1f), LayoutDirection.Ltr, Size(22f, 22f)), 0, 0, null) }
        }
        // Windows: a disc in the mode's colour (or the high-contrast colour) under black or white ink.
        val discs = listOf(Color(0xFFEF9F27), Color(0xFF3B6D11), Color.Blue)
        assertEquals(discs.map { it.toArgb() }, images.take(3).map { it.getRGB(2, 11) })
        assertEquals(listOf(true, true, true), listOf(Color.Black to 0, Color.White to 1, Color.Yellow to 2).map { (ink, i) -> images[i].inked(ink) })
        // macOS and others: no disc; macOS draws the template in black.
        assertEquals(listOf(false, false), images.drop(3).map { it.inked(discs[0]) })
        assertTrue(images[3].inked(Color.Black))
    }

    /** Some opaque pixel is near [ink]: the symbol is drawn in it, edges smoothed. */
    private fun BufferedImage.inked(ink: Color) = (0 until width).flatMap { x -> (0 until height).map { y -> getRGB(x, y) } }
        .any { pixel -> pixel ushr 24 > 200 && listOf(16, 8, 0).all { abs((pixel shr it and 255) - (ink.toArgb() shr it and 255)) < 64 } }

    private fun card() = Window.getWindows().firstOrNull { it is ComposeWindow && it.isVisible && it.title == "NetMode" }
}
