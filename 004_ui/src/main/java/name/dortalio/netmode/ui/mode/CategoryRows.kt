package name.dortalio.netmode.ui.mode

import name.dortalio.netmode.core.classify.CategoryState
import name.dortalio.netmode.core.classify.CategoryStatus
import name.dortalio.netmode.core.model.LocalizedText
import name.dortalio.netmode.core.model.ProbeOutcome
import name.dortalio.netmode.core.model.ProbeResult
import name.dortalio.netmode.core.model.ProbeSpec
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.core.model.Verdict
import name.dortalio.netmode.core.region.CustomProbe
import name.dortalio.netmode.ui.components.CategoryRow

/**
 * Сборка строк «Что работает» из классификации и вердикта.
 *
 * [of][CategoryRows.of] берёт из классификации состояние категории,
 * из профиля для него значок, а из [Verdict] списки доступных и недоступных
 * сервисов — те подписи «X и Y — да», которыми раскрывается частичная категория.
 */
public object CategoryRows {

    /** Категория личных сайтов: свои сайты пользователя стоят рядом с категориями профиля. */
    public const val PERSONAL_ID: String = "_personal"

    private val ANSWERS = mapOf(
        CategoryState.WORKS to LocalizedText.of("да", "yes"),
        CategoryState.PARTIAL to LocalizedText.of("частично", "partly"),
        CategoryState.DOWN to LocalizedText.of("нет", "no"),
        CategoryState.UNKNOWN to LocalizedText.of("не проверено", "not checked"),
    )
    private val AND = LocalizedText.of("и", "and")
    private val DOWN_PREFIX = LocalizedText.of("Не работают:", "Not working:")
    private val PERSONAL_TITLE = LocalizedText.of("Мои сайты", "My sites")

    /** Личные сайты, сведённые к зондам. */
    public fun personalProbes(probes: List<CustomProbe>): List<ProbeSpec> =
        probes.filter { it.isPersonal }.map { ProbeSpec(it.id, it.title, it.target) }

    /**
     * Строки «Что работает». [personalProbes] — сайты пользователя;
     * по умолчанию — зонды профиля.
     */
    public fun of(
        statuses: List<CategoryStatus>,
        profile: RegionProfile,
        verdict: Verdict?,
        language: String,
        personalProbes: List<ProbeSpec> = profile.extraProbes,
    ): List<CategoryRow> = statuses.map { status ->
        val spec = profile.categories.find { it.id == status.id }
        CategoryRow(
            status.id,
            status.title,
            spec?.icon,
            status.state,
            answer(status.state, language),
            if (status.state == CategoryState.PARTIAL) sites(status.id, verdict, language) else null,
        )
    } + listOfNotNull(personal(personalProbes, verdict, language))

    private fun personal(probes: List<ProbeSpec>, verdict: Verdict?, language: String): CategoryRow? {
        // With no personal sites, no row is added at all, not even an UNKNOWN one.
        if (probes.isEmpty()) return null
        // Результат учитывается, только если он получен для того же адреса, что и у зонда.
        val results = verdict?.personalResults.orEmpty().associateBy { it.spec.id }
        val states = probes.map { probe ->
            val result = results[probe.id]?.takeIf { it.spec.target == probe.target }
            when {
                // A missing result, a result for another target, and an ERROR outcome all count as
                // not checked rather than down.
                result == null || result.outcome == ProbeOutcome.ERROR -> CategoryState.UNKNOWN
                result.outcome.isSuccess -> CategoryState.WORKS
                else -> CategoryState.DOWN
            }
        }
        // All WORKS gives WORKS and all DOWN gives DOWN. Any WORKS among other states gives
        // PARTIAL, so [WORKS, UNKNOWN] is PARTIAL. A mix of DOWN and UNKNOWN without WORKS stays
        // UNKNOWN.
        val state = when {
            // Каждый сайт «да».
            states.all { it == CategoryState.WORKS } -> CategoryState.WORKS
            states.all { it == CategoryState.DOWN } -> CategoryState.DOWN
            // Хоть один «да» — частично.
            states.any { it == CategoryState.WORKS } -> CategoryState.PARTIAL
            else -> CategoryState.UNKNOWN
        }
        return CategoryRow(PERSONAL_ID, PERSONAL_TITLE.resolve(language), null, state, answer(state, language))
    }

    /**
     * getValue throws for a state that has no entry in ANSWERS.
     */
    public fun answer(state: CategoryState, language: String): String = ANSWERS.getValue(state).resolve(language)

    /** Подпись частичной категории: кому да, кому нет. null — результатов меньше двух. */
    public fun sites(categoryId: String, verdict: Verdict?, language: String): String? {
        val results = verdict?.results?.filter { it.spec.category == categoryId }.orEmpty()
        // With two or more results, one side may still be empty. Then only that side's clause is
        // shown.
        if (results.size < 2) return null
        // Unlike personal sites, any outcome that is not isSuccess, ERROR included, lands in the
        // "no" list.
        val (up, down) = results.partition { it.outcome.isSuccess }
        val yes = answer(CategoryState.WORKS, language)
        val no = answer(CategoryState.DOWN, language)
        return listOfNotNull(
            if (up.isNotEmpty()) "${join(up.map { it.spec.title }, language)} — $yes" else null,
            if (down.isNotEmpty()) "${join(down.map { it.spec.title }, language)} — $no" else null,
        ).joinToString(", ")
    }

    /** «Не работают: youtube, telegram» — неработающие категории одной строкой. */
    public fun downSummary(rows: List<CategoryRow>, language: String): String? {
        // Titles are lowercased to read inline after the prefix.
        val down = rows.filter { it.state == CategoryState.DOWN }.map { it.title.lowercase() }
        if (down.isEmpty()) return null
        return "${DOWN_PREFIX.resolve(language)} ${down.joinToString(", ")}"
    }

    /**
     * names must be non-empty, because last() throws on an empty list. Callers check isNotEmpty
     * first. For example, ["A", "B", "C"] in English gives "A, B and C".
     */
    private fun join(names: List<String>, language: String): String {
        val and = AND.resolve(language)
        return when (names.size) {
            1 -> names.single()
            else -> "${names.dropLast(1).joinToString(", ")} $and ${names.last()}"
        }
    }
}
