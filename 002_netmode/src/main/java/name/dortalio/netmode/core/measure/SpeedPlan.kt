/*
 * Defines the preset measurement plans, each listing latency hosts, a per-host sample count,
 * capped downloads and an optional upload. The companion builds two presets, SEGMENTS and GLOBAL,
 * from shared latency targets and private URL constants. byId resolves a stored id to one of them.
 * The derived properties report the planned traffic volume and whether any download belongs to the
 * NATIONAL segment; in these presets that is true only for GLOBAL.
 */
package name.dortalio.netmode.core.measure

/**
 * Пресет-набор замеров: цели задержки, загрузки и необязательная выгрузка.
 */
data class SpeedPlan(
    val id: String,
    val latency: List<LatencyTarget>,
    val samplesPerHost: Int,
    val downloads: List<DownloadTarget>,
    val upload: UploadTarget?,
) {
    /**
     * Sums each download's byte cap plus the upload cap, if any. For SEGMENTS this is 5 ×
     * 3,000,000 + 2,000,000 = 17,000,000, and for GLOBAL it is 2 × 3,000,000 + 2,000,000 =
     * 8,000,000.
     */
    val plannedBytes: Long get() = downloads.sumOf { it.bytes } + (upload?.bytes ?: 0L)

    /** Среди загрузок нет ни одной из сегмента [SpeedSegment.NATIONAL]. */
    val lacksLocalDownload: Boolean get() = downloads.none { it.segment == SpeedSegment.NATIONAL }

    /** [plannedBytes] в МБайт (×10⁶), с округлением вверх. */
    val plannedMegabytes: Int get() = ((plannedBytes + 999_999L) / 1_000_000L).toInt()

    /**
     * The Cloudflare download URLs append the byte count to the query, giving "…bytes=3000000", so
     * the request size matches that target's cap.
     */
    companion object {
        // These latency targets are shared instances, and CLOUDFLARE is reused in both plans.
        private val YANDEX = LatencyTarget("Яндекс", "ya.ru", segment = SpeedSegment.WHITELIST)
        private val GOSUSLUGI = LatencyTarget("Госуслуги", "www.gosuslugi.ru", segment = SpeedSegment.GOV)
        private val CLOUDFLARE = LatencyTarget("Cloudflare", "one.one.one.one", segment = SpeedSegment.CDN)
        private val SELECTEL = LatencyTarget("Selectel", "speedtest.selectel.ru", segment = SpeedSegment.NATIONAL)
        private val HETZNER = LatencyTarget("Hetzner (DE)", "fsn1-speed.hetzner.com", segment = SpeedSegment.FOREIGN)

        /** Разбивка по сегментам. */
        val SEGMENTS = SpeedPlan(
            id = "segments",
            latency = listOf(
                GOSUSLUGI,
                YANDEX,
                SELECTEL,
                CLOUDFLARE,
                HETZNER,
            ),
            samplesPerHost = 6,
            downloads = listOf(
                DownloadTarget("Яндекс", MIRROR_YANDEX, 3_000_000L, SpeedSegment.WHITELIST),
                DownloadTarget("Selectel", "https://speedtest.selectel.ru/10MB", 3_000_000L, SpeedSegment.NATIONAL),
                DownloadTarget("Cloudflare", CLOUDFLARE_DOWN + 3_000_000L, 3_000_000L, SpeedSegment.CDN),
                DownloadTarget("Hetzner (DE)", "https://fsn1-speed.hetzner.com/100MB.bin", 3_000_000L, SpeedSegment.FOREIGN),
                DownloadTarget("OVH (FR)", "https://proof.ovh.net/files/10Mb.dat", 3_000_000L, SpeedSegment.FOREIGN),
            ),
            upload = UploadTarget("Cloudflare", CLOUDFLARE_UP, 2_000_000L, SpeedSegment.CDN),
        )

        /** Глобальный замер: Cloudflare и OVH (FR). */
        val GLOBAL = SpeedPlan(
            id = "global",
            latency = listOf(
                CLOUDFLARE,
                LatencyTarget("OVH (FR)", "proof.ovh.net", segment = SpeedSegment.FOREIGN),
            ),
            samplesPerHost = 6,
            downloads = listOf(
                DownloadTarget("Cloudflare", CLOUDFLARE_DOWN + 3_000_000L, 3_000_000L, SpeedSegment.CDN),
                DownloadTarget("OVH (FR)", "https://proof.ovh.net/files/10Mb.dat", 3_000_000L, SpeedSegment.FOREIGN),
            ),
            upload = UploadTarget("Cloudflare", CLOUDFLARE_UP, 2_000_000L, SpeedSegment.CDN),
        )

        // byId searches this list in order, so each id must be unique.
        val ALL: List<SpeedPlan> = listOf(SEGMENTS, GLOBAL)

        val DEFAULT: SpeedPlan = SEGMENTS

        // A null or unknown id falls back to SEGMENTS, the same plan as DEFAULT.
        fun byId(id: String?): SpeedPlan = ALL.firstOrNull { it.id == id } ?: SEGMENTS

        // Being const, these values are compile-time constants, so the plans above can use them
        // even though they are declared later.
        private const val MIRROR_YANDEX = "https://mirror.yandex.ru/ubuntu/ls-lR.gz"
        private const val CLOUDFLARE_DOWN = "https://speed.cloudflare.com/__down?bytes="
        private const val CLOUDFLARE_UP = "https://speed.cloudflare.com/__up"
    }
}
