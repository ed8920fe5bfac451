/*
 * Checks the speed-measurement core. It covers looking up speed plans by id and sizing them,
 * folding latency samples into a LatencySummary, turning bytes over time into Mbps, and reporting
 * progress through a plan as a fraction from 0 to 1.
 */
package name.dortalio.netmode.core.measure

import kotlin.test.*

class SpeedTest {
    @Test
    fun plansResolveByIdWithPlannedBytes() {
        assertSame(SpeedPlan.GLOBAL, SpeedPlan.byId("global"))
        // An unknown id falls back to SEGMENTS, while a null id gives DEFAULT.
        assertSame(SpeedPlan.SEGMENTS, SpeedPlan.byId("nope"))
        assertSame(SpeedPlan.DEFAULT, SpeedPlan.byId(null))
        assertEquals(17_000_000L to 17, SpeedPlan.SEGMENTS.plannedBytes to SpeedPlan.SEGMENTS.plannedMegabytes)
        assertEquals(8_000_000L, SpeedPlan.GLOBAL.plannedBytes)
        assertEquals(false to true, SpeedPlan.SEGMENTS.lacksLocalDownload to SpeedPlan.GLOBAL.lacksLocalDownload)
        val small = SpeedPlan("s", emptyList(), 1, listOf(DownloadTarget("a", "u", 1_000_001)), null)
        // Megabytes round up: 1,000,001 bytes counts as 2, while the 17,000,000 bytes of SEGMENTS
        // is exactly 17.
        assertEquals(2, small.plannedMegabytes)
        assertEquals(
            listOf("Cloudflare", "OVH (FR)"),
            QualityPlans.targets(SpeedPlan.GLOBAL.copy(latency = SpeedPlan.GLOBAL.latency + SpeedPlan.GLOBAL.latency)).map { it.title },
        )
        // Eight distinct hosts come back as six targets, so the target list is bounded.
        assertEquals(6, QualityPlans.targets(SpeedPlan.SEGMENTS.copy(latency = (1..8).map { LatencyTarget("$it", "h$it") })).size)
    }

    @Test
    fun latencyStatsCountLossJitterAndDeviation() {
        // From 10, 30, lost, 20 the summary is 4 sent, 3 received, min 10, mean 20 and max 30.
        // Jitter averages the gaps between successive replies, 20 and 10, giving 15. The deviation
        // of 10, 30 and 20 around 20 is about 8.16, kept as 8.
        assertEquals(LatencySummary(4, 3, 10, 20, 30, 15, 8), SpeedStats.latency(listOf(10, 30, null, 20)))
        assertEquals(0.25, SpeedStats.latency(listOf(10, 30, null, 20))!!.lossRatio)
        assertEquals(LatencySummary(2, 0, 0, 0, 0, 0, 0), SpeedStats.latency(listOf(null, null)))
        assertNull(SpeedStats.latency(emptyList()))
        // Per host: the 100 ms gap between hosts adds neither jitter nor deviation.
        assertEquals(
            LatencySummary(5, 4, 10, 60, 110, 10, 5),
            SpeedStats.combined(listOf(listOf(10, 20), listOf(100, null, 110))),
        )
        assertEquals(LatencySummary(1, 0, 0, 0, 0, 0, 0), SpeedStats.combined(listOf(listOf(null))))
        assertNull(SpeedStats.combined(emptyList()))
    }

    @Test
    fun throughputAndProgress() {
        // 1,250,000 bytes in 1000 ms is 10,000,000 bits per second. A zero duration yields 0
        // rather than dividing by zero.
        assertEquals(10.0, Throughput(1_250_000, 1000).mbps)
        assertEquals(0.0, Throughput(1_000, 0).mbps)
        val plan = SpeedPlan("p", (1..10).map { LatencyTarget("$it", "h") }, 1, listOf(DownloadTarget("d", "u", 1000)), null)
        // Five of ten latency samples give 0.5 when the plan has no downloads, but only 0.1 beside
        // an unstarted download. Overshooting values cap at 1.0, and a plan with neither part
        // counts as done.
        assertEquals(0.1, SpeedProgressMath.fraction(plan, 5.0, 0), 1e-9)
        assertEquals(1.0, SpeedProgressMath.fraction(plan, 12.0, 5000))
        assertEquals(0.5, SpeedProgressMath.fraction(plan.copy(latency = emptyList()), 0.0, 500))
        assertEquals(0.5, SpeedProgressMath.fraction(plan.copy(downloads = emptyList()), 5.0, 0))
        assertEquals(1.0, SpeedProgressMath.fraction(plan.copy(latency = emptyList(), downloads = emptyList()), 0.0, 0))
    }
}
