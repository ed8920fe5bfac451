/*
 * Shows a desktop dialog that asks whether to share a status picture or a report, previews what
 * the file will contain, writes the file on demand and then puts it on the clipboard or reveals it
 * in the file manager. DesktopShareDialog keeps three remembered values: the chosen kind, the
 * written file and a failure flag. The picker shows only while the kind is null, and picking one
 * recomposes into the preview and buttons. The file is written on the first button press and
 * reused after that. For pictures, StatusCard is both shown in the preview and rendered off screen
 * by statusPng, so the saved PNG has the preview's layout.
 */
package name.dortalio.netmode.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.renderComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import java.awt.Frame
import java.awt.Toolkit
import java.nio.file.Path
import name.dortalio.netmode.ui.icons.NetModeIcons
import name.dortalio.netmode.ui.mode.CategoryRows
import name.dortalio.netmode.ui.mode.StatusLines
import name.dortalio.netmode.ui.mode.UiTexts
import name.dortalio.netmode.ui.screens.CheckSnapshot
import name.dortalio.netmode.ui.screens.ShareOption
import name.dortalio.netmode.ui.screens.ShareOptions
import name.dortalio.netmode.ui.theme.NetModeColors
import org.jetbrains.skia.EncodedImageFormat

/**
 * Share dialog of the window [owner], which Compose makes its parent: asks what to share when
 * [kind] is null, shows what the file will hold, writes it through [DesktopShareFiles] and hands
 * it on by clipboard or file manager.
 */
@Composable
internal fun DesktopShareDialog(
    owner: Frame?,
    snapshot: DesktopShareSnapshot,
    kind: ShareKind?,
    language: String,
    colors: NetModeColors,
    onDismiss: () -> Unit,
) {
    // The remember call has no key, so once the dialog is composed, a later change of [kind] from
    // the caller does not replace the choice held here.
    var chosen by remember { mutableStateOf(kind) }
    // Written once on the first hand-on; both buttons then pass the same file.
    var file by remember { mutableStateOf<Path?>(null) }
    // Each button press overwrites this flag, so a success after a failure hides the failure
    // message again.
    var failed by remember { mutableStateOf(false) }
    // Only the exact code "ru" gives Russian button labels; any other language gets English, while
    // the other texts go through UiTexts.resolve.
    val ru = language == "ru"
    DialogWindow(
        onCloseRequest = onDismiss,
        state = rememberDialogState(size = DpSize(520.dp, 680.dp)),
        title = "NetMode — ${UiTexts.SHARE.resolve(language)}",
    ) {
        Column(Modifier.fillMaxSize().background(colors.bg).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Copied into a plain local so the null check smart-casts; a delegated `by` property
            // cannot be smart-cast.
            val current = chosen
            if (current == null) {
                ShareOptions(
                    listOf(
                        ShareOption(UiTexts.SHARE_IMAGE.resolve(language), UiTexts.SHARE_IMAGE_SUB.resolve(language), NetModeIcons.Share),
                        ShareOption(UiTexts.SHARE_REPORT.resolve(language), UiTexts.SHARE_REPORT_SUB.resolve(language), NetModeIcons.Share),
                    ),
                    colors,
                    onPick = { chosen = if (it == 0) ShareKind.IMAGE else ShareKind.REPORT },
                )
                // Leaves the Column content early, so neither the preview nor the buttons compose
                // until a kind is picked.
                return@Column
            }
            // The review: the card the picture shows, or each file of the archive with its text.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (current == ShareKind.IMAGE) {
                    StatusCard(snapshot, colors)
                } else {
                    // Any kind other than IMAGE or REPORT previews the journal entries; each entry
                    // is a pair of a file name and its body text.
                    val entries = if (current == ShareKind.REPORT) snapshot.reportEntries() else snapshot.journalEntries()
                    entries.forEach { (name, body) ->
                        Label(name, colors.text, 15, bold = true)
                        Label(body, colors.text2, 12)
                    }
                }
            }
            // Returns a Result holding the path. A cached file is returned as it is; otherwise a
            // new file is written and the `also` stores it, so both buttons share one file.
            // runCatching turns any exception thrown while writing into a failed Result.
            val written = {
                runCatching {
                    file ?: when (current) {
                        // The picture is the same StatusCard rendered to PNG bytes; every other
                        // kind goes to the archive writer together with the kind.
                        ShareKind.IMAGE -> DesktopShareFiles().image(statusPng(snapshot, colors))
                        else -> DesktopShareFiles().archive(snapshot, current)
                    }.also { file = it }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Action(if (ru) "Скопировать файл" else "Copy file", colors.button, colors.onButton, true) {
                    // mapCatching runs the clipboard step only after a successful write and also
                    // catches its own exceptions, so the flag is set if either step throws. A null
                    // owner means no callback when another program replaces the clipboard
                    // contents.
                    failed = written().mapCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(SharedFileTransferable(it), null) }.isFailure
                }
                Action(if (ru) "Показать в папке" else "Show in folder", colors.surface2, colors.text, true) {
                    // Same pattern as copying: the file is revealed only after it is written, and
                    // a throw from either step sets the flag.
                    failed = written().mapCatching { revealSharedFile(it) }.isFailure
                }
                Action(if (ru) "Закрыть" else "Close", colors.surface2, colors.text, true, onDismiss)
            }
            // The path appears once any button has written the file and stays for the rest of the
            // dialog's life.
            file?.let { Label(it.toString(), colors.text2, 12) }
            if (failed) Label(UiTexts.SHARE_FAILED.resolve(language), colors.text, 14)
        }
    }
}

/** The status card: mode ring and title, check line and categories of the snapshot. */
@Composable
private fun StatusCard(snapshot: DesktopShareSnapshot, colors: NetModeColors) {
    val status = snapshot.status
    Box(Modifier.background(colors.bg).padding(16.dp)) {
        // Feeds the shared check card the mode, the profile and a check line built from checkedAt
        // and the verdict. The category rows also include probes made from the personal sites in
        // settings, and the card receives the pro-mode flag.
        CheckSnapshot(
            status.mode,
            snapshot.profile,
            snapshot.language,
            StatusLines.checkLine(snapshot.checkedAt, status.verdict, snapshot.language),
            CategoryRows.of(status.categories, snapshot.profile, status.verdict, snapshot.language, CategoryRows.personalProbes(status.settings.personalSites)),
            colors,
            status.settings.proMode,
        )
    }
}

/** The status card drawn off screen, 480 × 640 dp at twice the pixel density, as PNG bytes. */
private fun statusPng(snapshot: DesktopShareSnapshot, colors: NetModeColors): ByteArray =
    renderComposeScene(960, 1280, Density(2f)) {
        // The background fills the whole scene, so any area outside the card is painted in the
        // theme color. If encodeToData returns null, `!!` throws, and the runCatching in the
        // dialog turns that into a shown failure.
        Box(Modifier.fillMaxSize().background(colors.bg)) { StatusCard(snapshot, colors) }
    }.encodeToData(EncodedImageFormat.PNG)!!.bytes
