package name.dortalio.netmode.core.region

import name.dortalio.netmode.core.model.ProbeSet
import name.dortalio.netmode.core.model.ProbeSpec
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.core.model.TierSpec

/**
 * User tweaks layered over a [RegionProfile]: disables, enables, preset level and custom probes.
 *
 * [disabledProbeIds] holds probes the user switched off, including custom probes (ids starting
 * with [CUSTOM_PREFIX]). [enabledProbeIds] holds probes switched on regardless of the preset.
 */
data class ProfileOverrides(
    val disabledProbeIds: Set<String> = emptySet(),
    val customProbes: List<CustomProbe> = emptyList(),
    /** Selected probe preset. */
    val preset: ProbeSet = ProbeSet.MID,
    /** Probes explicitly enabled regardless of the preset. */
    val enabledProbeIds: Set<String> = emptySet(),
) {
    /**
     * True when there are no enabled overrides and every disabled id belongs to a custom probe.
     */
    val followsPreset: Boolean
        get() = enabledProbeIds.isEmpty() &&
            disabledProbeIds.all { it.startsWith(CUSTOM_PREFIX) }

    /** Effective state: explicit disables first, then explicit enables, then the preset level. */
    fun isEnabled(spec: ProbeSpec): Boolean {
        // An id present in both sets counts as disabled, because the disable check runs first.
        val id = spec.id
        return when {
            id in disabledProbeIds -> false
            id in enabledProbeIds -> true
            else -> preset.includes(spec.set)
        }
    }

    /** True unless a probe id (incl. a custom probe's id) is disabled via overrides. */
    fun isEnabled(probeId: String): Boolean = probeId !in disabledProbeIds

    /**
     * Re-keys overrides of a saved profile whose probes were renamed/regrouped (matched by
     * [ProbeSpec.formerIds], profile order). An old id's decision is carried over to the new id
     * only if the new id has no decision of its own; the old id is dropped either way.
     */
    fun migrate(profile: RegionProfile): ProfileOverrides {
        // If two specs list the same former id, toMap keeps the later one: standalone probes win
        // over tiers, and later tiers over earlier ones.
        val renames: Map<String, String> = (
            profile.tiers.flatMap { it.probes } + profile.standaloneProbes
        ).flatMap { spec -> spec.formerIds.map { it to spec.id } }
            .toMap()
        // Returns this same instance when nothing needs re-keying.
        if (renames.isEmpty()) return this
        // Disabled ids come first, so when two old ids rename to one new id, a disabled old id
        // claims it before an enabled one.
        val stale = (disabledProbeIds + enabledProbeIds).filter { it in renames }
        if (stale.isEmpty()) return this

        var disabled = disabledProbeIds
        var enabled = enabledProbeIds
        for (old: String in stale) {
            val new = renames.getValue(old)
            // Checked against the running sets, so the first old id mapped to a new id decides it
            // and later ones are only dropped.
            val decided = new in disabled || new in enabled
            if (!decided) {
                // Tests the original sets, so an old id found in both sets carries both decisions
                // to the new id.
                if (old in disabledProbeIds) disabled = disabled + new
                if (old in enabledProbeIds) enabled = enabled + new
            }
            disabled = disabled - old
            enabled = enabled - old
        }
        return copy(disabledProbeIds = disabled, enabledProbeIds = enabled)
    }

    companion object {
        /** Prefix of custom probe ids; custom probe ids in the disabled set use it. */
        const val CUSTOM_PREFIX = "custom_"
        const val TIER_PERSONAL = ""
    }
}
