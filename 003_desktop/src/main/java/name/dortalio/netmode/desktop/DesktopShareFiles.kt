package name.dortalio.netmode.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Writes a [DesktopShareSnapshot] to local files: reports and journals as ZIP
 * archives of the snapshot's entries, images as PNG files. Files are created
 * in [root] and left in place after a successful write; a file whose write
 * fails is deleted.
 */
class DesktopShareFiles(private val root: Path = Path.of(System.getProperty("java.io.tmpdir"), "NetMode", "reports")) {

    fun archive(snapshot: DesktopShareSnapshot, kind: ShareKind): Path {
        // Images have no entries to archive and go through image() instead, so IMAGE fails here
        // with IllegalArgumentException.
        require(kind != ShareKind.IMAGE)
        val entries = when (kind) {
            ShareKind.REPORT -> snapshot.reportEntries()
            else -> snapshot.journalEntries()
        }
        return write(kind, ".zip") { out -> archiveEntries(entries, out) }
    }

    fun image(png: ByteArray): Path = write(ShareKind.IMAGE, ".png") { out -> Files.write(out, png) }

    private fun write(kind: ShareKind, suffix: String, writeTo: (Path) -> Unit): Path {
        Files.createDirectories(root)
        // A temp-file name is unique per call, so repeated shares of the same kind never overwrite
        // each other, e.g. "netmode-report-<random>.zip".
        val file = Files.createTempFile(root, "netmode-${kind.name.lowercase()}-", suffix)
        try {
            writeTo(file)
        } catch (e: Throwable) {
            Files.deleteIfExists(file)
            throw e
        }
        return file
    }

    private fun archiveEntries(entries: List<Pair<String, String>>, out: Path) {
        // Closing the stream through use writes the ZIP central directory; without it the archive
        // cannot be opened.
        ZipOutputStream(Files.newOutputStream(out).buffered()).use { zip ->
            entries.forEach { (name, body) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(body.toByteArray(Charsets.UTF_8))
                zip.closeEntry()
            }
        }
    }
}
