/*
 * Opens each share path in the real window and inspects the file the share dialog produces: the
 * status picture and the report ZIP from the top bar, and the journal ZIP from the expert Settings
 * page. The dialog is an AWT window outside the Compose semantics tree. So it is found among all
 * AWT windows and driven through its accessibility tree by act(), while names() reads the same
 * tree. Each file is taken from the system clipboard after Copy file, and java.io.tmpdir points at
 * a temporary root for the run so the written files can be counted.
 */
@file:OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)

package name.dortalio.netmode.desktop

import androidx.compose.ui.awt.ComposeDialog
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.awt.Toolkit
import java.awt.Window
import java.awt.datatransfer.DataFlavor
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile
import javax.accessibility.Accessible
import javax.accessibility.AccessibleContext
import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import name.dortalio.netmode.core.model.ProbeSet
import name.dortalio.netmode.ui.components.Tab

/** Share from the top bar (picture, report) and Settings (journal): the dialog writes each file and copies it. */
class ShareTest {
    @Test fun sharedFilesAreCompleteAndReadable() = LocalWeb { host, _ -> if (host == "far.test") null else 200 to ByteArray(0) }.use { web ->
        val repository = localRepository(siteProfile(), web)
        // The max set makes far.test, which gets no reply, part of the check and so of probes.csv.
        repository.updateSettings { it.copy(probeSet = ProbeSet.MAX) }
        repository.refresh()
        val temp = System.getProperty("java.io.tmpdir")
        val root = Files.createTempDirectory("share")
        // Shared files are written under java.io.tmpdir, so they land in root until the finally
        // block restores it.
        System.setProperty("java.io.tmpdir", "$root")
        try {
            window(repository, Tab.HOME) {
                waitUntil(timeoutMillis = 15_000) { repository.state.value.verdict != null }
                onNodeWithText("Share").performClick()
                val png = ImageIO.read(share("Status picture, PNG of the status card").toFile())
                assertEquals(960 to 1280, png.width to png.height)
                onNodeWithText("Share").performClick()
                val report = entries(share("Report for a specialist, ZIP after reviewing its contents"))
                assertEquals(listOf("report.txt", "events.csv", "probes.csv", "history.jsonl"), report.keys.toList())
                // report.txt keeps its Russian section heading and closing line even though the
                // window is in English.
                assertTrue(report.getValue("report.txt").let { "== Компьютер ==" in it && it.endsWith("Конец отчёта.\n") })
                // A header and a row per probe, per event, and a line per mode change.
                assertEquals(listOf(3, 3, 1), listOf("probes.csv", "events.csv", "history.jsonl").map { report.getValue(it).trim().lines().size })
                assertTrue("http://far.test/" in report.getValue("probes.csv"))
                repository.updateSettings { it.copy(proMode = true) }
                onNodeWithContentDescription("Settings", substring = true).performClick()
                onNodeWithText("Export journal").performScrollTo().performClick()
                val journal = entries(share(null))
                assertEquals(listOf("events.csv", "checks.csv", "history.jsonl"), journal.keys.toList())
                // For this single check, the journal's checks.csv holds the same rows as the
                // report's probes.csv.
                assertEquals(report.getValue("probes.csv"), journal.getValue("checks.csv"))
                assertTrue(journal.getValue("history.jsonl").startsWith("{\"at\":"))
            }
            // The three files are the picture and the two ZIPs.
            assertEquals(3, Files.list(root.resolve("NetMode/reports")).count())
        } finally {
            System.setProperty("java.io.tmpdir", temp)
        }
        repository.close()
    }

    /** In the open share dialog: picks [option], copies the file, closes; returns the copied file. */
    private fun ComposeUiTest.share(option: String?): Path {
        waitUntil(timeoutMillis = 10_000) { dialog() != null }
        val dialog = dialog()!!
        option?.let { act(dialog, it) }
        act(dialog, "Copy file")
        // Copy file puts the file on the clipboard as a list of exactly one file.
        @Suppress("UNCHECKED_CAST")
        val file = (Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.javaFileListFlavor) as List<File>).single()
        act(dialog, "Close")
        // Waiting for the dialog to close keeps the next share from finding this one.
        waitUntil(timeoutMillis = 10_000) { dialog() == null }
        return file.toPath()
    }

    private fun dialog() = Window.getWindows().firstOrNull { it is ComposeDialog && it.isVisible }

    /**
     * associate keeps the archive's entry order, which the key-list comparisons above depend on.
     */
    private fun entries(zip: Path): Map<String, String> = ZipFile(zip.toFile()).use { file ->
        file.entries().toList().associate { it.name to file.getInputStream(it).readBytes().toString(Charsets.UTF_8) }
    }
}

/** The names a screen reader finds in [window]. */
internal fun names(window: Window): List<String> {
    fun Accessible.names(): List<String> = accessibleContext?.let { context ->
        listOfNotNull(context.accessibleName) + (0 until context.accessibleChildrenCount).flatMap { context.getAccessibleChild(it)?.names().orEmpty() }
    }.orEmpty()
    var names = emptyList<String>()
    // The accessibility tree is read on the event dispatch thread.
    SwingUtilities.invokeAndWait { names = window.names() }
    return names
}

/** Presses the control named [name] in [window] through its accessibility tree, once it is there. */
internal fun ComposeUiTest.act(window: Window, name: String) {
    // A depth-first search returns the first context whose accessible name equals name.
    fun Accessible.find(): AccessibleContext? = accessibleContext?.let { context ->
        if (context.accessibleName == name) context
        else (0 until context.accessibleChildrenCount).firstNotNullOfOrNull { context.getAccessibleChild(it)?.find() }
    }
    var pressed = false
    waitUntil(timeoutMillis = 10_000) {
        // Retries until a matching control exists and its first action reports success. A match
        // without an action counts as not pressed.
        SwingUtilities.invokeAndWait { pressed = window.find()?.accessibleAction?.doAccessibleAction(0) == true }
        pressed
    }
}
