/*
 * Runs the app's real main in a child JVM, with its own home and store in a temp folder. A folder
 * placed first on the class path holds the test profile, so it is found before the bundled one.
 * One test waits for the first check to reach the journal and checks that the app stays up without
 * uncaught exceptions. The other holds the single-instance lock itself and checks that a second
 * launch exits cleanly and raises the running window exactly once.
 */
package name.dortalio.netmode.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.exists
import kotlin.io.path.readLines
import kotlin.io.path.readText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import name.dortalio.netmode.core.journal.JournalCodec
import name.dortalio.netmode.core.model.NetworkMode

/**
 * Runs the app's `main` in child JVMs on this display, with home and store in a temp folder and the test profile
 * (every target 127.0.0.1) as `/regions/ru.json` ahead of the bundled one.
 */
class AppStartTest {
    /**
     * Each test gets a fresh instance and therefore a fresh folder, which clean() deletes
     * afterward.
     */
    private val home: Path = Files.createTempDirectory("nm-home")
    private val out = home.resolve("out.txt")

    @AfterTest fun clean() { home.toFile().deleteRecursively() }

    private fun main(): Process {
        val classes = home.resolve("cp").also { Files.createDirectories(it.resolve("regions")) }
        // The site is closed once its ports are written into the profile; as the later assertion
        // notes, no request reaches it anyway.
        LocalSite().use { Files.writeString(classes.resolve("regions/ru.json"), profileJson(it.port, it.dead)) }
        return ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-Duser.home=$home", "-Dnetmode.routeTarget=127.0.0.1",
            "-cp", "$classes${File.pathSeparator}${System.getProperty("java.class.path")}", "name.dortalio.netmode.desktop.MainKt",
        ).apply {
            // Covers the Linux, XDG and Windows variables, so config, cache and store all land
            // inside the temp home.
            environment() += mapOf("HOME" to "$home", "APPDATA" to "$home", "XDG_CONFIG_HOME" to "$home/config", "XDG_CACHE_HOME" to "$home/cache")
            // Without this variable the child cannot find a session bus through it.
            environment().remove("DBUS_SESSION_BUS_ADDRESS")
            // Output and errors share out.txt, which the assertions print as their failure
            // message.
            redirectErrorStream(true).redirectOutput(out.toFile())
        }.start()
    }

    @Test fun mainOpensTheWindowAndRunsTheFirstCheck() {
        val app = main()
        try {
            val checks = home.resolve("NetMode/checks.jsonl")
            // Waits up to 60 s. A missing file, an empty file or a line that does not decode all
            // give null, so polling continues.
            val verdict = await("checks.jsonl", 60_000) { checks.takeIf { it.exists() }?.readLines()?.firstOrNull()?.let(JournalCodec::decodeCheck) }
            assertEquals("desk", verdict.profileId)
            // Loopback targets count as blocked names, so nothing is sent: no link gives NO_NETWORK, else BLACKOUT.
            assertTrue(verdict.mode == NetworkMode.BLACKOUT || verdict.mode == NetworkMode.NO_NETWORK, "${verdict.mode}")
            assertTrue(home.resolve("NetMode/events.jsonl").readLines().any { JournalCodec.decodeEvent(it)?.mode == verdict.mode })
            // The pause gives a late crash time to show before liveness and the log are checked.
            Thread.sleep(1_000)
            assertTrue(app.isAlive, out.readText())
            assertFalse("Exception in thread" in out.readText(), out.readText())
        } finally {
            // Ends the child even when an assertion failed, then waits up to 10 s for it to exit.
            app.destroy()
            app.waitFor(10, TimeUnit.SECONDS)
        }
    }

    @Test fun secondLaunchExitsAndRaisesTheRunningWindow() = runBlocking {
        val root = home.resolve(".netmode-instance")
        Files.createDirectories(root)
        // A token left by an earlier launch is not a new request.
        Files.writeString(root.resolve("activate"), "stale")
        val opened = AtomicInteger()
        // The test holds the lock, so main sees a running instance; `!!` fails the test if the
        // lock cannot be taken.
        SingleInstance.acquire(root)!!.use { running ->
            val window = launch(Dispatchers.Default) { collectActivations(running) { opened.incrementAndGet() } }
            val second = main()
            // waitFor returns false on timeout, which here means the second process never exited.
            assertTrue(second.waitFor(30, TimeUnit.SECONDS), "the second launch keeps running")
            assertEquals(0, second.exitValue(), out.readText())
            await("the running window raised") { opened.get().takeIf { it > 0 } }
            // The extra 500 ms lets a second, unwanted activation arrive; the stale token written
            // above must not count.
            Thread.sleep(500)
            assertEquals(1, opened.get())
            window.cancel()
        }
    }
}
