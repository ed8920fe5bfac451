/*
 * Persists the desktop app's settings as a properties file, and its check and event journals as
 * line-per-record files, under one root folder that defaults to NetMode under APPDATA or the user
 * home. load rebuilds a DesktopStatus from all three files, falling back to defaults or empty
 * lists when a file is missing or unreadable. append adds lines to both journals and then compacts
 * each one once it passes its byte cap. Because load reads only each file's tail, the caps bound
 * both disk use and read cost.
 */
package name.dortalio.netmode.desktop

import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.Properties
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream

import name.dortalio.netmode.core.journal.JournalCodec
import name.dortalio.netmode.core.json.JsonBuilder
import name.dortalio.netmode.core.model.NetEvent
import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.model.ProbeSet
import name.dortalio.netmode.core.model.Verdict

class DesktopStore(private val root: Path = Path.of(System.getenv("APPDATA") ?: System.getProperty("user.home"), "NetMode")) {
    private val settingsFile = root.resolve("settings.properties")
    private val eventsFile = root.resolve("events.jsonl")
    private val checksFile = root.resolve("checks.jsonl")

    fun load(): DesktopStatus {
        val properties = Properties()
        // A missing or unreadable file leaves properties empty, so every setting below takes its
        // default.
        if (settingsFile.exists()) runCatching { settingsFile.inputStream().use(properties::load) }
        // Flags are false unless stored as exactly true, except onNetworkChange, which stays on
        // unless stored as false. A stored interval of 90 is clamped to 60, and a missing or
        // non-numeric one becomes 1.
        val settings = DesktopSettings(
            lightTheme = properties.getProperty("lightTheme") == "true",
            proMode = properties.getProperty("proMode") == "true",
            alertOnModeChange = properties.getProperty("alertOnModeChange") == "true",
            probeSet = ProbeSet.fromId(properties.getProperty("probeSet")) ?: ProbeSet.MID,
            intervalMinutes = properties.getProperty("intervalMinutes")?.toIntOrNull()?.coerceIn(1, 60) ?: 1,
            onNetworkChange = properties.getProperty("onNetworkChange") != "false",
            personalSites = readPersonalSites(properties.getProperty("personalSites")),
        )
        // Undecodable lines are dropped, and the last MAX_EVENTS in file order are kept before
        // sorting by time.
        val events = readLines(eventsFile, MAX_EVENT_BYTES).mapNotNull { JournalCodec.decodeEvent(it) }.takeLast(MAX_EVENTS).sortedBy { it.at }
        // Keyed by checkedAt, so when two checks share a timestamp the later line wins.
        val checks = readLines(checksFile, MAX_CHECK_BYTES).mapNotNull { JournalCodec.decodeCheck(it) }.takeLast(MAX_CHECKS).associateBy { it.checkedAt }
        // Falls back to UNKNOWN when no event carries a mode.
        val lastKnown = events.lastOrNull { it.mode != null }?.mode ?: NetworkMode.UNKNOWN
        return DesktopStatus(lastKnown, events = events, checks = checks, settings = settings)
    }

    fun saveSettings(value: DesktopSettings) {
        Files.createDirectories(root)
        val properties = Properties().apply {
            setProperty("lightTheme", value.lightTheme.toString())
            setProperty("proMode", value.proMode.toString())
            setProperty("alertOnModeChange", value.alertOnModeChange.toString())
            setProperty("probeSet", value.probeSet.id)
            setProperty("intervalMinutes", value.intervalMinutes.coerceIn(1, 60).toString())
            setProperty("onNetworkChange", value.onNetworkChange.toString())
            // All sites are stored as one JSON array string, which load hands back to
            // readPersonalSites.
            setProperty("personalSites", value.personalSites.joinToString(prefix = "[", postfix = "]") { site -> JsonBuilder().put("id", site.id).put("title", site.title).put("target", site.target).toString() })
        }
        val temp = root.resolve("settings.tmp")
        temp.outputStream().use { properties.store(it, "NetMode desktop") }
        // The move happens only after the temp file is fully written, so a failed write leaves the
        // previous settings file in place.
        Files.move(temp, settingsFile, StandardCopyOption.REPLACE_EXISTING)
    }

    fun append(verdict: Verdict, events: List<NetEvent>) {
        // With no events, nothing is written, not even the verdict's check line.
        if (events.isEmpty()) return
        Files.createDirectories(root)
        Files.writeString(checksFile, JournalCodec.encodeCheck(verdict) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        if (events.isNotEmpty()) Files.writeString(eventsFile, events.joinToString(separator = "\n", postfix = "\n") { JournalCodec.encodeEvent(it) }, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        compact(checksFile, MAX_CHECK_BYTES)
        compact(eventsFile, MAX_EVENT_BYTES)
    }

    fun clearJournal() {
        Files.deleteIfExists(eventsFile)
        Files.deleteIfExists(checksFile)
    }

    private fun readLines(file: Path, maxBytes: Int): List<String> =
        if (!file.exists()) emptyList() else runCatching { tail(file, maxBytes).lineSequence().filter(String::isNotBlank).toList() }.getOrDefault(emptyList())

    // Reads at most the last maxBytes of the file, dropping the partial first line when starting mid-file.
    private fun tail(file: Path, maxBytes: Int): String = Files.newByteChannel(file).use { channel ->
        val size = channel.size()
        // For a 600 KiB file and a 512 KiB cap, reading starts at 88 KiB; a smaller file is read
        // from the start.
        val start = (size - maxBytes).coerceAtLeast(0)
        channel.position(start)
        val buffer = ByteBuffer.allocate((size - start).toInt())
        // A single read may fill only part of the buffer, so reading repeats until the buffer is
        // full or the channel reports end of file.
        while (buffer.hasRemaining() && channel.read(buffer) != -1) Unit
        val bytes = buffer.array().copyOf(buffer.position())
        // When reading starts mid-file, bytes up to and including the first newline are skipped;
        // if there is no newline, the result is empty.
        val first = if (start == 0L) 0 else bytes.indexOf('\n'.code.toByte()).let { if (it < 0) bytes.size else it + 1 }
        String(bytes, first, bytes.size - first, Charsets.UTF_8)
    }

    private fun compact(file: Path, maxBytes: Int) {
        if (Files.size(file) <= maxBytes) return
        val temp = file.resolveSibling(file.fileName.toString() + ".tmp")
        // Keeping half the cap, about 256 KiB for events, leaves room so the next appends don't
        // trigger another rewrite right away.
        Files.writeString(temp, tail(file, maxBytes / 2), Charsets.UTF_8)
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING)
    }

    companion object {
        const val MAX_EVENTS = 2_048
        const val MAX_CHECKS = 128
        const val MAX_EVENT_BYTES = 512 * 1024
        const val MAX_CHECK_BYTES = 1024 * 1024
    }
}
