package name.dortalio.netmode.core.classify

import name.dortalio.netmode.core.model.ProbeOutcome
import name.dortalio.netmode.core.model.ProbeSpec
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.core.model.Verdict

/** Per-category roll-up for the result screen. */
public data class CategoryStatus(
    val id: String,
    val title: String,
    val passed: Int,
    val total: Int,
    val state: CategoryState,
) {
    public companion object {
        /**
         * For example, 3 of 4 passing (0.75) counts as WORKS, while 2 of 3 (about 0.67) counts as
         * PARTIAL.
         */
        public const val WORKS_RATIO = 0.75

        /**
         * Build the per-category breakdown. Against one [verdict] when classifying,
         * or with `verdict = null` to list a profile's categories in "not tested
         * yet" form before a run. When [enabledProbeIds] is given, only probes in
         * that set count, and categories with no enabled probes drop out of the
         * breakdown entirely.
         */
        public fun of(
            profile: RegionProfile,
            verdict: Verdict?,
            enabledProbeIds: Set<String>? = null,
        ): List<CategoryStatus> {
            // Declared categories drive the breakdown. Profiles that never declared
            // categories keep the tier-based roll-up.
            data class Group(val id: String, val title: String, val probes: List<ProbeSpec>)

            val groups: List<Group> =
                if (profile.categories.isEmpty()) {
                    profile.tiers.map { Group(it.id, it.title, it.probes) }
                } else {
                    // A probe lands only in the group whose id equals its category. Probes whose
                    // category matches no declared one are left out.
                    val all = profile.tiers.flatMap { it.probes } + profile.standaloneProbes
                    profile.categories.map { category ->
                        Group(
                            category.id,
                            category.title,
                            all.filter { it.category == category.id },
                        )
                    }
                }

            // With a null verdict this map is empty, so every category comes out UNKNOWN with 0 of
            // 0. If ids repeat, the last result wins.
            val results = verdict?.results.orEmpty().associateBy { it.spec.id }
            return groups.mapNotNull { (id, title, probes) ->
                val active =
                    enabledProbeIds?.let { ids -> probes.filter { it.id in ids } } ?: probes
                if (active.isEmpty()) return@mapNotNull null
                // Probes with no result are skipped, so the total counts only probes that actually
                // reported.
                val ran = active.mapNotNull { results[it.id] }
                // On an empty list the ERROR check below is true, so a category where nothing ran
                // is UNKNOWN.
                val passed = ran.count { it.outcome.isSuccess }
                // A category none of whose probes could run is unclassified, not down.
                val state =
                    if (ran.all { it.outcome == ProbeOutcome.ERROR }) CategoryState.UNKNOWN
                    else state(passed, ran.size)
                CategoryStatus(id, title, passed, ran.size, state)
            }
        }

        private fun state(passed: Int, total: Int): CategoryState =
            when {
                total == 0 -> CategoryState.UNKNOWN
                passed == 0 -> CategoryState.DOWN
                passed.toDouble() / total >= WORKS_RATIO -> CategoryState.WORKS
                else -> CategoryState.PARTIAL
            }
    }
}
