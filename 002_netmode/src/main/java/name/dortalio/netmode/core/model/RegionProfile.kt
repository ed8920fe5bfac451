package name.dortalio.netmode.core.model

import name.dortalio.netmode.core.measure.SpeedPlan

/**
 * Region policy.
 */
data class RegionProfile(
    val schemaVersion: Int,
    val id: String,              // region id, e.g. "ru"
    val title: String,           // fallback title (used when no canonical bilingual title)
    val mcc: List<String>,
    val locales: List<String>,
    val updatedAt: String,
    val captiveProbe: ProbeSpec?,
    val tiers: List<TierSpec>,
    /** Extra probes, listed after the tier and standalone probes. */
    val extraProbes: List<ProbeSpec> = emptyList(),
    /** Service categories. */
    val categories: List<CategorySpec> = emptyList(),
    /** Probes outside the tiers. */
    val standaloneProbes: List<ProbeSpec> = emptyList(),
    /** Simplified state list; defaults to [SimpleStates.DEFAULT]. */
    val simpleStates: List<SimpleStateSpec> = SimpleStates.DEFAULT,
    /** Bell texts; null if the region has none. */
    val bell: BellTexts? = null,
    /** Localized title. Absent = the raw [title] is used. */
    val titleTexts: LocalizedText? = null,
    /** Experimental region. */
    val experimental: Boolean = false,
    /**
     * Per-mode titles, keyed by [NetworkMode].
     */
    val modeTitles: Map<NetworkMode, LocalizedText> = emptyMap(),
    /**
     * How this region steers the speed ladder. null = default resolution:
     * [SpeedPlan.SEGMENTS] for `ru`, [SpeedPlan.GLOBAL] everywhere else.
     */
    val speedPlan: SpeedPlan? = null,
) {
    /**
     * Bounds for schemaVersion: with these values a profile at any version from 1 to 5 is
     * accepted. The trailing constructor fields all carry defaults, so a profile that omits them
     * still constructs.
     */
    companion object {
        /**
         * Raising this while MIN_SCHEMA_VERSION stays at 1 keeps older profiles accepted, so any
         * field added alongside needs a default too.
         */
        const val SCHEMA_VERSION = 5
        /** Lowest profile schema version accepted. */
        const val MIN_SCHEMA_VERSION = 1
    }

    /** Title to show for [language], falling back to [title]. */
    fun displayTitle(language: String): String =
        titleTexts?.resolve(language) ?: title

    /** Effective speed plan: explicit value, else region default. */
    fun getEffectiveSpeedPlan(): SpeedPlan =
        speedPlan ?: if (id == "ru") SpeedPlan.SEGMENTS else SpeedPlan.GLOBAL

    /** All probes (every tier + standalone probes + extras). */
    val allProbes: List<ProbeSpec>
        get() = tiers.flatMap { it.probes } + standaloneProbes + extraProbes

    /** The simple state assigned to [mode], or null if unassigned. */
    fun simpleStateOf(mode: NetworkMode): SimpleStateSpec? =
        simpleStates.firstOrNull { mode in it.modes }
}
