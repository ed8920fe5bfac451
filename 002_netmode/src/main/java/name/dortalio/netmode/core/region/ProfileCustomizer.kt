/*
 * Rebuilds a region profile under user overrides. Disabled tier and standalone probes are dropped,
 * and enabled custom probes join their tier or, when personal, the extra probes. The unchanged
 * profile is returned when nothing differs, and a separate count measures how many tier and
 * standalone probes a preset covers.
 */
package name.dortalio.netmode.core.region

import name.dortalio.netmode.core.model.ProbeSet
import name.dortalio.netmode.core.model.ProbeSpec
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.core.model.TierSpec

/**
 * Applies the user's overrides (probe toggles and custom probes) to a [RegionProfile], and
 * counts the probes a preset includes.
 */
object ProfileCustomizer {
    fun apply(
        profile: RegionProfile,
        overrides: ProfileOverrides,
    ): RegionProfile {
        // Every enablement check below uses the migrated overrides, not the ones passed in.
        val resolved = overrides.migrate(profile)
        val enabledCustom = resolved.customProbes.filter { resolved.isEnabled(it.id) }
        // Personal probes are held out so no tier receives them, and a custom probe whose tierId
        // matches no tier of the profile is added nowhere.
        val customByTier = enabledCustom.filterNot { it.isPersonal }.groupBy { it.tierId }

        // Tiers left without any probe are dropped.
        val tiers =
            profile.tiers.mapNotNull { tier ->
                val kept = tier.probes.filter { resolved.isEnabled(it) }
                // Custom probes follow the tier's own kept probes, in list order.
                val added = (customByTier[tier.id] ?: emptyList()).map { it.toSpec() }
                val probes = kept + added
                if (probes.isEmpty()) null else tier.copyWith(probes)
            }

        val personal =
            enabledCustom
                .filter { it.isPersonal }
                .map { it.toSpec() }
        val standalone = profile.standaloneProbes.filter { resolved.isEnabled(it) }

        // Returns the original instance when the filtering left tiers and standalone probes equal
        // and there are no personal probes.
        if (tiers == profile.tiers && personal.isEmpty() && standalone == profile.standaloneProbes) {
            return profile
        }
        // Personal probes are appended after the existing extra probes, which are never filtered
        // by enablement.
        return profile.copy(
            tiers = tiers,
            extraProbes = profile.extraProbes + personal,
            standaloneProbes = standalone,
        )
    }

    /** Number of tier and standalone probes of [profile] that [preset] includes. */
    fun countIn(
        profile: RegionProfile,
        preset: ProbeSet,
    ): Int =
        (profile.tiers.flatMap { it.probes } + profile.standaloneProbes)
            .count { preset.includes(it.set) }

    private fun CustomProbe.toSpec(): ProbeSpec = ProbeSpec(id = id, title = title, target = target)

    private fun TierSpec.copyWith(probes: List<ProbeSpec>): TierSpec = copy(probes = probes)
}
