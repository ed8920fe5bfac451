/*
 * Exercises DesktopStatusRepository and DesktopStore without a window. Every probe goes to one
 * LocalSite whose hit counter shows how many checks ran, at 14 hits per check. All repositories in
 * a test share one temporary root, so a second repo() call acts as a restart that reads the first
 * one's journal files. check() triggers a refresh and blocks until a new verdict object appears
 * with checking off. The AfterTest hook closes every repository made, then the site, then deletes
 * the root.
 */
package name.dortalio.netmode.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.appendText
import kotlin.io.path.fileSize
import kotlin.io.path.readLines
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import name.dortalio.netmode.core.journal.JournalCodec
import name.dortalio.netmode.core.model.EventType
import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.model.Verdict

/** DesktopStatusRepository and DesktopStore as the window drives them; every probe goes to a [LocalSite]. */
class RepositoryTest {
    private val site = LocalSite()
    private val root: Path = Files.createTempDirectory("nm-repo")
    /**
     * Every repository built by repo() is recorded here, so close() shuts each one down even when
     * a test fails midway.
     */
    private val repos = mutableListOf<DesktopStatusRepository>()

    @AfterTest fun close() { repos.forEach { it.close() }; site.close(); root.toFile().deleteRecursively() }

    private fun repo(network: () -> DesktopNetwork = { lan() }, clock: () -> Long = System::currentTimeMillis, slow: LocalSite = site) =
        repository(root, profile(slow), network, clock).also { repos += it }

    /** One manual check, awaited to its end; each reaches the site 14 times (13 answering probes and the captive probe). */
    private fun DesktopStatusRepository.check(): DesktopStatus {
        val before = state.value.verdict
        refresh()
        // The comparison is by reference, so a fresh verdict counts even if it equals the previous
        // one.
        return await("a check") { state.value.takeIf { it.verdict !== before && !it.checking } }
    }

    /**
     * Only these fields are compared, so a verdict read back from checks.jsonl can be matched
     * against the one the check produced.
     */
    private fun Verdict.outcomes() = listOf(mode, checkedAt, durationMs, transport) + results.map { it.spec.id to it.outcome }

    @Test fun checkPersistsAndLoadsAfterRestart() {
        val first = repo().check()
        assertEquals(NetworkMode.WHITELIST, first.mode)
        // The check took time, which the verdict carries to checks.jsonl.
        assertTrue(first.verdict!!.durationMs > 0)
        assertEquals(listOf(EventType.TRANSPORT, EventType.MODE), first.events.map { it.type })
        val checks = root.resolve("checks.jsonl")
        assertEquals(listOf(first.verdict.outcomes()), checks.readLines().map { JournalCodec.decodeCheck(it)!!.outcomes() })
        assertEquals(first.events, root.resolve("events.jsonl").readLines().map { JournalCodec.decodeEvent(it) })

        val restarted = repo()
        val loaded = restarted.state.value
        assertEquals(NetworkMode.WHITELIST, loaded.mode)
        assertEquals(first.events, loaded.events)
        assertEquals(first.verdict.outcomes(), loaded.checks[first.verdict.checkedAt]?.outcomes())
        // Same network and mode after the restart: the journal's last transport and mode stand in, nothing new is written.
        assertEquals(first.events, restarted.check().events)
        assertEquals(1, checks.readLines().size)
    }

    @Test fun automaticChecksFollowTheIntervalAndNetworkChanges() {
        var now = 1_000_000L
        var net = lan()
        val reads = AtomicInteger()
        val repo = repo({ reads.incrementAndGet(); net }, { now })
        // The second start must not add a second loop: the hit counts below stay at 14 per check.
        repo.start(); repo.start()
        // Each check reads the network once, and each 3-second poll once more.
        await("first check, then its network signature") { reads.get().takeIf { it >= 2 } }
        assertEquals(14, site.hits.get())
        net = lan("192.0.2.3")
        await("a check on the network change and the poll after it") { reads.get().takeIf { it >= 5 } }
        // 28 and then 42 hits mean exactly two and then three checks, so the address change and
        // the elapsed interval each caused one check.
        assertEquals(28, site.hits.get())
        now += 60_000
        await("a check after the 1-minute interval and the poll after it") { reads.get().takeIf { it >= 8 } }
        assertEquals(42, site.hits.get())
    }

    @Test fun checkWhileOneRunsIsDropped() = LocalSite(delayMs = 300).use { slow ->
        val repo = repo(slow = slow)
        // The slow site delays each answer by 300 ms, so the other two refreshes arrive while the
        // first check runs. 14 hits show they were dropped rather than queued.
        repeat(3) { repo.refresh() }
        await("the check") { repo.state.value.verdict?.takeIf { !repo.state.value.checking } }
        assertEquals(14, slow.hits.get())
        repo.check()
        assertEquals(28, slow.hits.get())
    }

    @Test fun failedCheckShowsItsErrorAndTheNextOneRuns() {
        var fail = true
        // The network read throws while fail is true, and its message becomes the status error.
        val repo = repo({ if (fail) error("no adapters") else lan() })
        repo.refresh()
        val failed = await("the error") { repo.state.value.takeIf { it.error != null && !it.checking } }
        assertEquals("no adapters", failed.error)
        assertNull(failed.verdict)
        fail = false
        val ok = repo.check()
        assertNull(ok.error)
        assertEquals(NetworkMode.WHITELIST, ok.mode)
    }

    @Test fun storeSkipsBrokenLinesAndCompactsFullFiles() {
        val verdict = repo().check().verdict!!
        val checks = root.resolve("checks.jsonl")
        val line = JournalCodec.encodeCheck(verdict) + "\n"
        checks.appendText("{\"broken\n")
        root.resolve("events.jsonl").appendText("not an event\n")
        val loaded = DesktopStore(root).load()
        // The two events come from the one check. The junk line in events.jsonl and the cut line
        // in checks.jsonl are both skipped.
        assertEquals(2, loaded.events.size)
        assertEquals(setOf(verdict.checkedAt), loaded.checks.keys)

        // This writes one copy more than fits in MAX_CHECK_BYTES, so the file is over the limit.
        // With a 300-byte line and a 1000-byte limit it would be 4 lines, 1200 bytes.
        checks.writeText(line.repeat(DesktopStore.MAX_CHECK_BYTES / line.length + 1))
        val newest = verdict.copy(checkedAt = verdict.checkedAt + 1)
        DesktopStore(root).append(newest, loaded.events.take(1))
        // The append compacts the file to at most half the limit, keeps the newest verdict last
        // and cuts no line in half.
        assertTrue(checks.fileSize() <= DesktopStore.MAX_CHECK_BYTES / 2)
        assertEquals(newest.checkedAt, JournalCodec.decodeCheck(checks.readLines().last())?.checkedAt)
        assertTrue(checks.readLines().all { JournalCodec.decodeCheck(it) != null })
    }
}
