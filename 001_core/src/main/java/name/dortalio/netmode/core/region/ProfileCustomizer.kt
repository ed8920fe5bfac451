package name.dortalio.netmode.core.region

import name.dortalio.netmode.core.model.ProbeSet
import name.dortalio.netmode.core.model.ProbeSpec
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.core.model.TierSpec

/**
 * Применяет [ProfileOverrides] к региональному профилю: возвращает новый [RegionProfile], из которого
 * скрыты отключённые пользователем пробы и в который добавлены включённые кастомные.
 */
object ProfileCustomizer {

    fun apply(profile: RegionProfile, overrides: ProfileOverrides): RegionProfile {
        val o = overrides.migrate(profile)

        // Активные кастомные пробы (включённые).
        val customs = o.customProbes.filter { o.isEnabled(it.id) }
        val customsByTier = customs.filter { !it.isPersonal }.groupBy { it.tierId }

        val tiers = profile.tiers.mapNotNull { tier ->
            val kept = tier.probes.filter { o.isEnabled(it) }
            // Non-personal customs whose tierId matches no profile tier are never added anywhere.
            val added = customsByTier[tier.id].orEmpty().map { it.toSpec() }
            val combined = kept + added
            // A tier left with no probes after filtering is dropped rather than kept empty.
            if (combined.isEmpty()) null else tier.copyWith(combined)
        }

        // Personal customs go to extraProbes, appended after the profile's own, not into any tier.
        val personal = customs.filter { it.isPersonal }.map { it.toSpec() }
        val standalones = profile.standaloneProbes.filter { o.isEnabled(it) }

        // Unchanged tiers and standalones with no personal probes return the original instance
        // itself.
        return if (tiers == profile.tiers && personal.isEmpty() && standalones == profile.standaloneProbes) {
            profile
        } else {
            profile.copy(tiers = tiers, extraProbes = profile.extraProbes + personal, standaloneProbes = standalones)
        }
    }

    /** Сколько проб профиля (тиры и отдельные) попадёт в пресет [preset] — для вкладок выбора теста. */
    fun countIn(profile: RegionProfile, preset: ProbeSet): Int =
        (profile.tiers.flatMap { it.probes } + profile.standaloneProbes).count { preset.includes(it.set) }

    private fun CustomProbe.toSpec() = ProbeSpec(id = id, title = title, target = target)

    private fun TierSpec.copyWith(newProbes: List<ProbeSpec>) = copy(probes = newProbes)
}
