/*
 * Shows the desktop connection-quality screen by wiring a QualityController to a JVM transport and
 * a history file at NetMode/quality.json under APPDATA or the home directory. The controller lives
 * per plan id and is stopped on disposal and whenever the transport or revision inputs change.
 * ConnectionQualityPanel hands back an extension and content to export, which go through a native
 * save dialog and are written on the IO dispatcher, with a localized message on failure.
 */
package name.dortalio.netmode.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import java.awt.FileDialog
import java.awt.Frame
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.dortalio.netmode.core.measure.JvmQualityTransport
import name.dortalio.netmode.core.measure.QualityController
import name.dortalio.netmode.core.measure.SpeedPlan
import name.dortalio.netmode.ui.components.ConnectionQualityPanel
import name.dortalio.netmode.ui.theme.NetModeColors

@Composable
fun DesktopConnectionQuality(plan: SpeedPlan, language: String, colors: NetModeColors, transport: String?, revision: Long, onBack: () -> Unit) {
    // The path is remembered with no keys, so it is resolved once; a missing history file makes
    // Files.size throw, which runCatching turns into null.
    val scope = rememberCoroutineScope(); val history = remember { Path.of(System.getenv("APPDATA") ?: System.getProperty("user.home"), "NetMode", "quality.json") }; var exportFailed by remember { mutableStateOf(false) }
    // History files larger than the limit are ignored rather than loaded
    val controller = remember(plan.id) { QualityController(scope = scope, transport = { JvmQualityTransport() }, savedHistory = runCatching { if (Files.size(history) <= 8_000_000) Files.readString(history) else null }.getOrNull(), saveHistory = { Files.createDirectories(history.parent); Files.writeString(history, it) }) }
    // LaunchedEffect also runs on first composition, so stop("network_changed") is called once at
    // start, not only on later changes.
    LaunchedEffect(transport, revision) { controller.stop("network_changed") }
    // Because the key is the controller, a plan id change disposes and stops the old controller
    // before the new one is used.
    DisposableEffect(controller) { onDispose { controller.stop() } }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ConnectionQualityPanel(controller, plan, language, colors, onBack) { extension, content ->
            val dialog = FileDialog(null as Frame?, if (language == "ru") "Сохранить результат" else "Save result", FileDialog.SAVE); dialog.file = "NetMode-quality-${System.currentTimeMillis()}.$extension"; dialog.isVisible = true
            // Cancelling leaves file null, so target is null and nothing is written.
            val target = dialog.file?.let { Path.of(dialog.directory, it) }; dialog.dispose()
            // Any write exception sets the flag; a later successful save clears it.
            if (target != null) scope.launch { exportFailed = runCatching { withContext(Dispatchers.IO) { Files.writeString(target, content) } }.isFailure }
        }
        if (exportFailed) BasicText(if (language == "ru") "Не удалось сохранить файл" else "Could not save file")
    }
}
