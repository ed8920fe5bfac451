package name.dortalio.netmode.core.measure

/**
 * A named speed-measurement scenario: latency points, download targets and an
 * optional upload target.
 */
data class SpeedPlan(
    val id: String,
    val latency: List<LatencyTarget>,
    val samplesPerHost: Int,
    val downloads: List<DownloadTarget>,
    val upload: UploadTarget?,
) {
    /** Sum of the declared download bytes plus the upload bytes, if any. */
    val plannedBytes: Long
        get() = downloads.sumOf { it.bytes } + (upload?.bytes ?: 0L)

    /**
     * Planned size rounded up to the next whole MB (SI: 1 MB = 10^6 bytes),
     * so a value like 1700032 reads as 2 rather than 1.
     */
    val plannedMegabytes: Int
        get() = ((plannedBytes + 999_999L) / 1_000_000L).toInt()

    companion object {
        private val YANDEX = LatencyTarget("Яндекс", "ya.ru", segment = SpeedSegment.WHITELIST)

        private val GOSUSLUGI = LatencyTarget(
            "Госуслуги",
            "www.gosuslugi.ru",
            segment = SpeedSegment.GOV,
        )

        private val CLOUDFLARE = LatencyTarget("Cloudflare", "one.one.one.one", segment = SpeedSegment.CDN)

        private val SELECTEL = LatencyTarget(
            "Selectel",
            "speedtest.selectel.ru",
            segment = SpeedSegment.NATIONAL,
        )

        private val HETZNER = LatencyTarget("Hetzner (DE)", "fsn1-speed.hetzner.com", segment = SpeedSegment.FOREIGN)

        // plannedBytes counts each target's declared bytes, not the file behind the URL: the
        // Selectel and Hetzner files named 10MB and 100MB still count as 3_000_000.
        private const val MIRROR_YANDEX = "https://mirror.yandex.ru/ubuntu/ls-lR.gz"
        // The byte count is appended right after "bytes=", so the Cloudflare download asks for
        // exactly the 3000000 bytes its target declares.
        private const val CLOUDFLARE_DOWN = "https://speed.cloudflare.com/__down?bytes="
        private const val CLOUDFLARE_UP = "https://speed.cloudflare.com/__up"

        /** The default measurement scenario across whitelist, government, national, CDN and foreign hosts. */
        val SEGMENTS = SpeedPlan(
            id = "segments",
            latency = listOf(GOSUSLUGI, YANDEX, SELECTEL, CLOUDFLARE, HETZNER),
            samplesPerHost = 6,
            downloads = listOf(
                DownloadTarget("Яндекс", MIRROR_YANDEX, 3_000_000, SpeedSegment.WHITELIST),
                DownloadTarget("Selectel", "https://speedtest.selectel.ru/10MB", 3_000_000, SpeedSegment.NATIONAL),
                DownloadTarget("Cloudflare", "${CLOUDFLARE_DOWN}3000000", 3_000_000, SpeedSegment.CDN),
                DownloadTarget("Hetzner (DE)", "https://fsn1-speed.hetzner.com/100MB.bin", 3_000_000, SpeedSegment.FOREIGN),
                DownloadTarget("OVH (FR)", "https://proof.ovh.net/files/10Mb.dat", 3_000_000, SpeedSegment.FOREIGN),
            ),
            upload = UploadTarget("Cloudflare", CLOUDFLARE_UP, 2_000_000, SpeedSegment.CDN),
        )

        // byId searches only this list. SEGMENTS plans five 3_000_000-byte downloads plus a
        // 2_000_000-byte upload, so 17_000_000 bytes, or 17 MB.
        val ALL: List<SpeedPlan> = listOf(SEGMENTS)

        // The fallback in byId names SEGMENTS directly, so pointing DEFAULT at another plan leaves
        // that fallback unchanged.
        val DEFAULT: SpeedPlan = SEGMENTS

        /** Plan with the given id, or [SEGMENTS] when none matches. */
        fun byId(id: String?): SpeedPlan = ALL.firstOrNull { it.id == id } ?: SEGMENTS
    }
}
