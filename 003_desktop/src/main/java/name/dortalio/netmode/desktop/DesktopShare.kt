package name.dortalio.netmode.desktop

import java.awt.Desktop
import java.nio.file.Path
import java.util.Properties

/**
 * The desktop build's version, read from the `version` key of the bundled
 * `/netmode-version.properties` resource; "desktop" when the resource or the
 * key is missing.
 */
internal fun desktopAppVersion(): String =
    DesktopShareSnapshot::class.java.getResourceAsStream("/netmode-version.properties")
        ?.use { Properties().apply { load(it) }.getProperty("version") }
        ?: "desktop"

/**
 * Surface a shared file to the user: reveal it in the OS file manager when the
 * platform supports that, else open its directory.
 */
fun revealSharedFile(file: Path) {
    val desktop = Desktop.getDesktop()
    when {
        // Revealing the file selects it in the file manager, but not every platform supports it;
        // the fallback opens the parent directory without selecting the file.
        desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR) -> desktop.browseFileDirectory(file.toFile())
        else -> desktop.open(file.parent.toFile())
    }
}
