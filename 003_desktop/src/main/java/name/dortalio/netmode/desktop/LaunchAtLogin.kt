/*
 * Registers the packaged launcher to start at user login, or removes it, for each supported
 * operating system. LaunchAtLogin holds the platform and launcher path. isEnabled reads the
 * current registration, and setEnabled writes it and then normally re-reads it to confirm the
 * change. On Windows it drives either a StartupTask helper executable or the per-user Run registry
 * key through the registry command runner. On macOS and Linux it writes a launch agent plist or an
 * autostart desktop entry. current() builds an instance from system properties and environment
 * variables.
 */
package name.dortalio.netmode.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import name.dortalio.netmode.desktop.LaunchAtLogin.Platform.LINUX
import name.dortalio.netmode.desktop.LaunchAtLogin.Platform.MAC
import name.dortalio.netmode.desktop.LaunchAtLogin.Platform.OTHER
import name.dortalio.netmode.desktop.LaunchAtLogin.Platform.WINDOWS

/**
 * Every Windows command, both reg.exe and the StartupTask helper, goes through registry, which
 * defaults to execute. A non-null startupTask makes Windows use the helper instead of the Run key.
 */
class LaunchAtLogin(
    private val platform: Platform,
    private val executable: String?,
    private val home: Path,
    private val xdgConfigHome: Path? = null,
    private val registry: (List<String>) -> CommandResult = Companion::execute,
    private val startupTask: String? = null,
) {
    enum class Platform { WINDOWS, MAC, LINUX, OTHER }

    data class CommandResult(val exitCode: Int, val output: String)

    /**
     * False for OTHER or a null or blank launcher path; isEnabled then reports false and
     * setEnabled throws.
     */
    val available: Boolean get() = platform != OTHER && !executable.isNullOrBlank()

    fun isEnabled(): Boolean = when {
        !available -> false
        platform == WINDOWS && startupTask != null -> startupState("status") in ENABLED_STATES
        platform == WINDOWS -> {
            val result = registry(listOf("reg.exe", "query", RUN_KEY, "/v", VALUE_NAME))
            when (result.exitCode) {
                // Requires a line with the value name, type REG_SZ and at least one non-space data
                // character, so an empty value counts as disabled; exit code 1 is read as the
                // value being absent and any other code throws.
                0 -> Regex("""(?m)^\s*$VALUE_NAME\s+REG_SZ\s+\S""").containsMatchIn(result.output)
                1 -> false
                else -> error("Registry query failed (${result.exitCode}): ${result.output}")
            }
        }
        /**
         * Only the file's presence is checked, not its contents.
         */
        platform == MAC || platform == LINUX -> Files.isRegularFile(registrationFile())
        else -> false
    }

    fun setEnabled(enabled: Boolean): Boolean {
        require(available) { "Launch at login requires a packaged NetMode launcher" }
        when (platform) {
            WINDOWS -> if (startupTask != null) {
                val state = startupState(if (enabled) "enable" else "disable")
                // Fails when the reported state disagrees with the request, for example enabling
                // while the user switched it off gives DisabledByUser and the Settings hint.
                check(state in ENABLED_STATES == enabled) {
                    when (state) {
                        "DisabledByUser" ->
                            "Enable NetMode in Windows Settings > Apps > Startup"
                        "DisabledByPolicy", "EnabledByPolicy" ->
                            "Startup is managed by Windows policy"
                        else -> "Windows did not change the startup task ($state)"
                    }
                }
                // Returns early, so the helper path skips the final isEnabled re-check.
                return state in ENABLED_STATES
            } else {
                // The launcher path is wrapped in quotes so a path with spaces stays one command;
                // /f overwrites without prompting.
                val command = if (enabled) listOf(
                    "reg.exe", "add", RUN_KEY, "/v", VALUE_NAME,
                    "/t", "REG_SZ", "/d", "\"$executable\"", "/f",
                ) else listOf("reg.exe", "delete", RUN_KEY, "/v", VALUE_NAME, "/f")
                // Deleting is skipped when the value is already absent, so disabling twice never
                // reaches the exit-code check.
                if (enabled || isEnabled()) {
                    val result = registry(command)
                    check(result.exitCode == 0) { "Registry update failed (${result.exitCode}): ${result.output}" }
                }
            }
            MAC, LINUX -> {
                val file = registrationFile()
                if (enabled) {
                    Files.createDirectories(file.parent)
                    // The temp file sits in the target directory so the move replaces the file in
                    // one step; after a successful move the finally block finds nothing to delete.
                    val temp = Files.createTempFile(file.parent, ".netmode-", ".tmp")
                    try {
                        Files.writeString(temp, if (platform == MAC) launchAgent() else desktopEntry())
                        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING)
                    } finally {
                        Files.deleteIfExists(temp)
                    }
                } else {
                    Files.deleteIfExists(file)
                }
            }
            OTHER -> error("Unsupported platform")
        }
        // Re-reads the registration so a silent failure surfaces as an exception.
        return isEnabled().also { actual -> check(actual == enabled) { "Launch at login did not change" } }
    }

    private fun startupState(command: String): String {
        // The helper gets one verb argument, and its trimmed output must be one of the five known
        // states.
        val result = registry(listOf(startupTask!!, command))
        check(result.exitCode == 0) { "Windows StartupTask failed (${result.exitCode}): ${result.output}" }
        return result.output.trim().also { state ->
            check(state in STARTUP_STATES) { "Unexpected Windows StartupTask state: $state" }
        }
    }

    private fun registrationFile(): Path = when (platform) {
        MAC -> home.resolve("Library/LaunchAgents/example.netmode.NetMode.plist")
        // With home /home/a and no XDG value this gives /home/a/.config/autostart/netmode.desktop.
        LINUX -> (xdgConfigHome ?: home.resolve(".config")).resolve("autostart/netmode.desktop")
        else -> error("No registration file for $platform")
    }

    private fun launchAgent(): String {
        // & is replaced first so the entities added afterwards are not escaped again; a&b becomes
        // a&amp;b.
        val path = executable!!.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
            <plist version="1.0"><dict>
            <key>Label</key><string>example.netmode.NetMode</string>
            <key>ProgramArguments</key><array><string>$path</string></array>
            <key>RunAtLoad</key><true/>
            </dict></plist>
        """.trimIndent() + "\n"
    }

    private fun desktopEntry(): String =
        "[Desktop Entry]\nType=Application\nVersion=1.0\nName=NetMode\nExec=${quoteDesktopExec(executable!!)}\nTerminal=false\nX-GNOME-Autostart-enabled=true\n"

    companion object {
        private const val RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"
        private const val VALUE_NAME = "NetMode"
        private val ENABLED_STATES = setOf("Enabled", "EnabledByPolicy")
        private val STARTUP_STATES = ENABLED_STATES + setOf("Disabled", "DisabledByUser", "DisabledByPolicy")

        fun current(): LaunchAtLogin {
            val os = System.getProperty("os.name").lowercase()
            val platform = when {
                os.startsWith("windows") -> WINDOWS
                os.startsWith("mac") -> MAC
                os.startsWith("linux") -> LINUX
                else -> OTHER
            }
            // The environment path wins only when it names an existing regular file; otherwise
            // jpackage.app-path is used.
            val portable = System.getenv("NETMODE_PORTABLE_EXE")?.takeIf { Files.isRegularFile(Path.of(it)) }
            val appPath = portable ?: System.getProperty("jpackage.app-path")
            val path = appPath?.takeIf(String::isNotBlank)?.let { Path.of(it).toAbsolutePath().normalize().toString() }
            val home = Path.of(System.getProperty("user.home"))
            // A relative XDG_CONFIG_HOME is ignored in favour of ~/.config.
            val xdg = System.getenv("XDG_CONFIG_HOME")?.takeIf(String::isNotBlank)?.let(Path::of)?.takeIf(Path::isAbsolute)
            // The StartupTask helper is used unless it reports that the app runs unpackaged.
            val startup = if (platform == WINDOWS && path != null) {
                // The helper must sit beside the launcher. A nonzero status exit still keeps it,
                // and a timeout throws out of current().
                Path.of(path).parent.resolve("NetModeStartup.exe").takeIf(Files::isRegularFile)?.toString()?.takeIf { exe ->
                    val result = execute(listOf(exe, "status"))
                    !(result.exitCode == 0 && result.output.trim() == "UNPACKAGED")
                }
            } else {
                null
            }
            return LaunchAtLogin(
                platform,
                path,
                home,
                xdg,
                startupTask = startup,
            )
        }

        // Quotes the path for a desktop entry Exec key: shell-style escapes, then the string-level backslash escaping.
        private fun quoteDesktopExec(path: String): String {
            // Newlines, carriage returns and '=' would break the key=value line, so they are
            // rejected.
            require(path.none { it == '\n' || it == '\r' || it == '=' }) { "Unsupported launcher path" }
            return buildString {
                append('"')
                // Each escape is doubled for the string-level pass: a $ is written as \\$, the
                // string pass reduces it to \$, and Exec unquoting yields $. The % sign becomes %%
                // so it is not read as a field code.
                for (character in path) when (character) {
                    '"' -> append("\\\\\"")
                    '\\' -> append("\\\\\\\\")
                    '$', '`' -> append("\\\\").append(character)
                    '%' -> append("%%")
                    else -> append(character)
                }
                append('"')
            }
        }

        private fun execute(args: List<String>): CommandResult {
            val process = ProcessBuilder(args).redirectErrorStream(true).start()
            // Waits at most ten seconds, then kills the process and throws.
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                error("Launch at login command timed out")
            }
            // Standard error is merged into output, so error text appears in the exception
            // messages.
            return CommandResult(process.exitValue(), process.inputStream.bufferedReader().use { it.readText() })
        }
    }
}
