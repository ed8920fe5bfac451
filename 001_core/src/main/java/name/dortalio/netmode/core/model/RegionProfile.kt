package name.dortalio.netmode.core.model

/**
 * A region diagnostic pack: probes grouped into tiers, categories, standalone
 * and extra probes, plus the simple-state mapping and optional bell texts.
 */
data class RegionProfile(
    val schemaVersion: Int,
    val id: String,
    val title: String,
    val mcc: List<String>,
    val locales: List<String>,
    val updatedAt: String,
    val captiveProbe: ProbeSpec?,
    val tiers: List<TierSpec>,
    val extraProbes: List<ProbeSpec> = emptyList(),
    val categories: List<CategorySpec> = emptyList(),
    val standaloneProbes: List<ProbeSpec> = emptyList(),
    // Defaults to the shared mapping in [SimpleStates.DEFAULT].
    val simpleStates: List<SimpleStateSpec> = SimpleStates.DEFAULT,
    val bell: BellTexts? = null
) {
    /** Tier probes, then standalone probes, then extra probes. */
    val allProbes: List<ProbeSpec>
        get() = tiers.flatMap { it.probes } + standaloneProbes + extraProbes

    /**
     * The order of simpleStates decides overlaps: the first spec listing the mode wins, and null
     * comes back when none lists it.
     */
    fun simpleStateOf(mode: NetworkMode): SimpleStateSpec? = simpleStates.firstOrNull { mode in it.modes }

    companion object {
        /**
         * Neither version constant is compared with schemaVersion inside this class.
         */
        const val SCHEMA_VERSION = 4

        const val MIN_SCHEMA_VERSION = 1
    }
}
