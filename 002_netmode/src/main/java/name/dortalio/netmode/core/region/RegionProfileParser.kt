/*
 * Turns a JSON text into a RegionProfile by checking each part and building it in turn: the schema
 * version, tiers with their probes, categories, standalone probes, simple states, bell texts, mode
 * titles and an optional speed plan. parse is the only public entry point and hands the decoded
 * root to fromObject. fromObject calls tier, category, probe, simpleStates, bell and speedPlan for
 * the nested objects. It then runs the checks that span several parts, such as tier order and
 * category references. No state is kept between calls, so each parse stands alone.
 */
package name.dortalio.netmode.core.region

import java.util.Locale
import name.dortalio.netmode.core.json.JsonList
import name.dortalio.netmode.core.json.JsonMap
import name.dortalio.netmode.core.measure.DownloadTarget
import name.dortalio.netmode.core.measure.LatencyTarget
import name.dortalio.netmode.core.measure.SpeedPlan
import name.dortalio.netmode.core.measure.SpeedSegment
import name.dortalio.netmode.core.measure.UploadTarget
import name.dortalio.netmode.core.model.BellTexts
import name.dortalio.netmode.core.model.CategoryIcon
import name.dortalio.netmode.core.model.CategorySpec
import name.dortalio.netmode.core.model.LocalizedText
import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.model.ProbeKind
import name.dortalio.netmode.core.model.ProbeSet
import name.dortalio.netmode.core.model.ProbeSpec
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.core.model.SimpleStateId
import name.dortalio.netmode.core.model.SimpleStateSpec
import name.dortalio.netmode.core.model.SimpleStateTexts
import name.dortalio.netmode.core.model.SimpleStates
import name.dortalio.netmode.core.model.TierSpec

/**
 * Reads a region profile from JSON and fails the whole profile when any part of it is invalid.
 */
object RegionProfileParser {
    /**
     * RegionProfileException is rethrown unchanged so that its specific message survives. Any
     * other failure, such as malformed JSON or a runtime error inside a helper, is wrapped with a
     * generic message and keeps the original cause.
     */
    fun parse(json: String): RegionProfile = try {
        fromObject(JsonMap.parse(json))
    } catch (error: RegionProfileException) {
        throw error
    } catch (error: Throwable) {
        throw RegionProfileException("Не удалось разобрать профиль региона", error)
    }

    private fun fromObject(root: JsonMap): RegionProfile {
        // A missing schemaVersion is read as 0 and is then checked against the supported range
        // like any other value.
        val version = root.optInt("schemaVersion", 0)
        if (version !in RegionProfile.MIN_SCHEMA_VERSION..RegionProfile.SCHEMA_VERSION) {
            throw RegionProfileException("Схема профиля $version не поддерживается, нужна 1..5")
        }
        val id = root.optString("id").takeIf(String::isNotBlank)
            ?: throw RegionProfileException("В профиле нет идентификатора")
        val tiers = root.optJSONArray("tiers").orEmpty().mapObjects(::tier)
        if (tiers.isEmpty()) throw RegionProfileException("В профиле $id нет ни одной ступени")
        // tier() has already rejected modes with no ladder level or a level below 1, so the -1
        // fallback does not arise from parsed tiers. Levels [1, 3, 4] pass, while [1, 3, 3] fails
        // because equal neighbours count as not increasing.
        val ladder = tiers.map { it.mode.ladderLevel ?: -1 }
        if (ladder.zipWithNext().any { (left, right) -> right <= left }) {
            throw RegionProfileException("Ступени профиля $id должны идти по возрастанию открытости")
        }
        val categories = root.optJSONArray("categories").orEmpty().mapObjects(::category)
        val standalone = root.optJSONArray("standalone").orEmpty().mapObjects(::probe)
        // Probes in every tier and standalone probes may leave category unset. When a probe does
        // name a category, it must match one of the ids declared under "categories".
        val categoryIds = categories.map { it.id }.toSet()
        (tiers.flatMap { it.probes } + standalone).forEach { probe ->
            val category = probe.category
            if (category != null && category !in categoryIds) {
                throw RegionProfileException("Зонд ${probe.id} ссылается на неизвестную категорию $category")
            }
        }
        return RegionProfile(
            schemaVersion = version,
            id = id,
            title = root.optString("title", id),
            mcc = root.optJSONArray("mcc").orEmpty().strings(),
            locales = root.optJSONArray("locales").orEmpty().strings(),
            updatedAt = root.optString("updatedAt", ""),
            captiveProbe = root.optJSONObject("captiveProbe")?.let(::probe),
            tiers = tiers,
            categories = categories,
            standaloneProbes = standalone,
            simpleStates = root.optJSONArray("simpleStates")?.let { simpleStates(id, it) }
                ?: SimpleStates.DEFAULT,
            bell = root.optJSONObject("bell")?.let { bell(id, it) },
            titleTexts = localized(root, "titleTexts"),
            experimental = root.optBoolean("experimental"),
            modeTitles = root.optJSONObject("modeTitles")?.let { titles ->
                titles.keys().mapNotNull { key ->
                    val modeValue = NetworkMode.fromId(key)
                    // Each key of modeTitles must name a mode that has a ladder level, and each
                    // needs non-blank text. A single bad entry fails the whole profile rather than
                    // being skipped.
                    if (modeValue == null || modeValue.ladderLevel == null) {
                        throw RegionProfileException("Неизвестный режим $key в modeTitles")
                    }
                    val text = localized(titles, key)
                        ?: throw RegionProfileException("Нет текста режима $key")
                    modeValue to text
                }.toMap()
            }.orEmpty(),
            speedPlan = root.optJSONObject("speedPlan")?.let(::speedPlan),
        )
    }

    /**
     * Parses every simple state and then checks them as a group, which one state alone cannot do:
     * their order, overlap, full coverage of the ladder and rising openness.
     */
    private fun simpleStates(profileId: String, array: JsonList): List<SimpleStateSpec> {
        val parsed = array.mapObjects { simpleState(profileId, it) }
        val ids = parsed.map(SimpleStateSpec::id)
        // Comparing with the full entries list in order means each SimpleStateId must appear
        // exactly once and in declaration order. A missing, repeated or reordered state is
        // rejected.
        if (ids != SimpleStateId.entries) {
            throw RegionProfileException(
                "Простые состояния профиля $profileId должны быть ${SimpleStateId.entries.joinToString { it.id }} в этом порядке",
            )
        }
        val covered = parsed.flatMap(SimpleStateSpec::modes)
        // A mode listed in two states, or twice in one state, makes the flattened list longer than
        // its set, so this catches duplicates both within and across states.
        if (covered.size != covered.toSet().size) {
            throw RegionProfileException("Простые состояния профиля $profileId пересекаются")
        }
        if (covered.toSet() != SimpleStates.LADDER.toSet()) {
            throw RegionProfileException("Простые состояния профиля $profileId должны покрыть все ступени 0-5")
        }
        // The non-null assertion holds because modes() rejects every mode whose ladderLevel is
        // null.
        val levels = parsed.map { item -> item.modes.map { it.ladderLevel!! } }
        // Every level of a state must be below every level of the next state. [[0,1],[2,3],[4,5]]
        // passes because 1 < 2 and 3 < 4. [[0,2],[1,3],[4,5]] fails because 2 >= 1.
        if (levels.zipWithNext().any { (left, right) -> left.max() >= right.min() }) {
            throw RegionProfileException("Простые состояния профиля $profileId должны идти по возрастанию открытости")
        }
        return parsed
    }

    private fun simpleState(profileId: String, json: JsonMap): SimpleStateSpec {
        val id = SimpleStateId.fromId(json.optString("id"))
            ?: throw RegionProfileException("Неизвестное простое состояние ${json.optString("id")} в профиле $profileId")
        val modes = modes(profileId, json.optJSONArray("modes").orEmpty().strings())
        if (modes.isEmpty()) {
            throw RegionProfileException("У простого состояния ${id.id} нет ступеней")
        }
        // strictModes must be a subset of modes. As soon as any strict mode is given, strictTitle
        // becomes required.
        val strictModes = modes(profileId, json.optJSONArray("strictModes").orEmpty().strings())
        if (!modes.containsAll(strictModes)) {
            throw RegionProfileException("Строгие ступени состояния ${id.id} должны входить в его ступени")
        }
        val strictTitle = localized(json, "strictTitle")
        if (strictModes.isNotEmpty() && strictTitle == null) {
            throw RegionProfileException("У состояния ${id.id} есть строгие ступени, но нет strictTitle")
        }
        // Override keys must be modes of this same state, and each value must be an object. Any of
        // its three texts may be missing and then stays null.
        val overrides = json.optJSONObject("overrides")?.let { byMode ->
            byMode.keys().associate { key ->
                val mode = NetworkMode.fromId(key)
                if (mode == null || mode !in modes) {
                    throw RegionProfileException("Переопределение $key не из ступеней состояния ${id.id}")
                }
                val text = byMode.optJSONObject(key)
                    ?: throw RegionProfileException("Переопределение $key состояния ${id.id} должно быть объектом")
                mode to SimpleStateTexts(
                    title = localized(text, "title"),
                    shortTitle = localized(text, "shortTitle"),
                    explanation = localized(text, "explanation"),
                )
            }
        } ?: emptyMap()
        val title = localized(json, "title")
            ?: throw RegionProfileException("У простого состояния ${id.id} нет заголовка")
        return SimpleStateSpec(
            id = id,
            modes = modes,
            title = title,
            shortTitle = localized(json, "shortTitle"),
            explanation = localized(json, "explanation"),
            strictModes = strictModes,
            strictTitle = strictTitle,
            badge = localized(json, "badge"),
            overrides = overrides,
        )
    }

    /**
     * The order and any duplicates of the input ids are kept here. Duplicates are rejected later
     * by simpleStates through its coverage check.
     */
    private fun modes(profileId: String, ids: List<String>): List<NetworkMode> = ids.map { id ->
        val mode = NetworkMode.fromId(id)
        if (mode?.ladderLevel == null) {
            throw RegionProfileException("Профиль $profileId ссылается на неизвестную ступень $id")
        }
        mode
    }

    /**
     * All six bell texts are required. bellText fails on the first one that is missing or blank,
     * in the order listed.
     */
    private fun bell(profileId: String, json: JsonMap): BellTexts = BellTexts(
        offerLift = bellText(json, profileId, "offerLift"),
        offerReturn = bellText(json, profileId, "offerReturn"),
        confirmLift = bellText(json, profileId, "confirmLift"),
        confirmReturn = bellText(json, profileId, "confirmReturn"),
        firedLift = bellText(json, profileId, "firedLift"),
        firedReturn = bellText(json, profileId, "firedReturn"),
    )

    /**
     * An explicit JSON null counts as absent. An object is read as language tag to text, with tags
     * lowercased, so {"EN": "x", "de": ""} becomes {"en": "x"}. Any other value is read as a
     * single string under an empty tag. When every text is blank, the result is null.
     */
    private fun localized(json: JsonMap, key: String): LocalizedText? {
        if (json.isNull(key)) return null
        val text = json.optJSONObject(key)?.let { byLanguage ->
            byLanguage.keys().associate { languageTag -> languageTag.lowercase(Locale.ROOT) to byLanguage.optString(languageTag) }
        } ?: mapOf("" to json.optString(key))
        return text.filterValues(String::isNotBlank).takeIf { it.isNotEmpty() }?.let(::LocalizedText)
    }

    private fun speedPlan(json: JsonMap): SpeedPlan {
        fun url(item: JsonMap): String {
            val value = item.optString("url")
            // Requires https, a host made of letters, digits, dots or hyphens, an optional numeric
            // port and a path starting with "/". The path may not contain whitespace, "@" or "#".
            if (!Regex("""https://[A-Za-z0-9.-]+(?::[0-9]+)?/[^\s@#]*""").matches(value)) {
                throw RegionProfileException("Замер требует анонимный HTTPS URL")
            }
            return value
        }
        fun bytes(item: JsonMap): Long {
            val value = item.optLong("bytes")
            // Each download or upload size must be between 1 and 10,000,000 bytes, inclusive.
            if (value !in 1L..10_000_000L) {
                throw RegionProfileException("Размер замера вне 1..10000000")
            }
            return value
        }
        // An absent segment key gives null, while a present but unrecognised value fails the plan.
        fun segment(item: JsonMap): SpeedSegment? = if (!item.has("segment")) null else
            SpeedSegment.entries.firstOrNull { it.id == item.optString("segment") }
                ?: throw RegionProfileException("Неизвестный сегмент замера")
        val latency = json.optJSONArray("latency").orEmpty().mapObjects { item ->
            val host = item.optString("host")
            // The port defaults to 443. The host must start with a letter or digit and may then
            // contain only letters, digits, dots and hyphens.
            val port = item.optInt("port", 443)
            if (!Regex("""[A-Za-z0-9][A-Za-z0-9.-]*""").matches(host) || port !in 1..65535) {
                throw RegionProfileException("Неверный узел задержки")
            }
            LatencyTarget(item.optString("title", host), host, port, segment(item))
        }
        val downloads = json.optJSONArray("downloads").orEmpty().mapObjects { item ->
            DownloadTarget(item.optString("title"), url(item), bytes(item), segment(item))
        }
        val upload = json.optJSONObject("upload")?.let { item ->
            UploadTarget(item.optString("title"), url(item), bytes(item), segment(item))
        }
        // samplesPerHost defaults to 6 and must lie in 1..10. The plan may list at most 16 latency
        // targets and 8 downloads.
        val samplesPerHost = json.optInt("samplesPerHost", 6)
        val id = json.optString("id")
        if (
            id.isBlank() ||
            samplesPerHost !in 1..10 ||
            latency.size > 16 ||
            downloads.size > 8
        ) {
            throw RegionProfileException("Неверный план скорости")
        }
        val plan = SpeedPlan(
            id = id,
            latency = latency,
            samplesPerHost = samplesPerHost,
            downloads = downloads,
            upload = upload,
        )
        // Caps the total byte count that SpeedPlan reports for the whole plan at 30,000,000. For
        // example, three 10,000,000-byte downloads sit exactly at the limit and pass.
        if (plan.plannedBytes > 30_000_000L) {
            throw RegionProfileException("План скорости превышает 30 МБ")
        }
        return plan
    }

    /**
     * The title falls back to the id and a blank shortTitle becomes null. An absent icon gives
     * null, but an unknown icon id fails.
     */
    internal fun category(json: JsonMap): CategorySpec {
        val id = json.optString("id").takeIf(String::isNotBlank)
            ?: throw RegionProfileException("У категории нет идентификатора")
        return CategorySpec(
            id = id,
            title = json.optString("title", id),
            shortTitle = json.optString("shortTitle").ifBlank { null },
            icon = if (!json.has("icon")) null else CategoryIcon.fromId(json.optString("icon"))
                ?: throw RegionProfileException("У категории $id неизвестный значок ${json.optString("icon")}"),
        )
    }

    internal fun tier(json: JsonMap): TierSpec {
        val id = json.optString("id").takeIf(String::isNotBlank)
            ?: throw RegionProfileException("У ступени нет идентификатора")
        val mode = NetworkMode.fromId(json.optString("mode"))
            ?: throw RegionProfileException("Ступень $id ссылается на неизвестный режим")
        // Only ladder levels of 1 or more may back a tier. Level 0 and modes without a level are
        // refused here, although level 0 still appears in the simple-state ladder.
        if (mode.ladderLevel == null || mode.ladderLevel < 1) {
            throw RegionProfileException("Ступень $id ссылается на служебный режим ${mode.id}")
        }
        val probes = json.optJSONArray("probes").orEmpty().mapObjects(::probe)
        if (probes.isEmpty()) throw RegionProfileException("У ступени $id нет зондов")
        val ratio = json.optDouble("minSuccessRatio", 0.5)
        // The NaN test is needed because NaN fails both range comparisons and would otherwise slip
        // through. With the default 0.5, a value of 0 is rejected and 1.0 is accepted.
        if (ratio.isNaN() || ratio <= 0.0 || ratio > 1.0) {
            throw RegionProfileException("У ступени $id доля minSuccessRatio должна быть в (0; 1]")
        }
        return TierSpec(
            id = id, mode = mode,
            title = json.optString("title", id),
            description = json.optString("description", ""),
            minSuccessRatio = ratio,
            probes = probes,
        )
    }

    internal fun probe(json: JsonMap): ProbeSpec {
        val id = json.optString("id").takeIf(String::isNotBlank)
            ?: throw RegionProfileException("У зонда нет идентификатора")
        val target = json.optString("target").takeIf(String::isNotBlank)
            ?: throw RegionProfileException("У зонда $id нет адреса")
        // set defaults to MIN and kind to HTTPS only when their keys are absent, and a present but
        // unknown value fails. expectStatus stays null unless the key exists.
        return ProbeSpec(
            id = id, target = target,
            set = if (!json.has("set")) ProbeSet.MIN else ProbeSet.fromId(json.optString("set"))
                ?: throw RegionProfileException("У зонда $id неизвестный набор ${json.optString("set")}"),
            kind = if (!json.has("kind")) ProbeKind.HTTPS else ProbeKind.fromId(json.optString("kind"))
                ?: throw RegionProfileException("У зонда $id неизвестный вид ${json.optString("kind")}"),
            title = json.optString("title", id),
            expectStatus = json.optInt("expectStatus", 0).takeIf { json.has("expectStatus") },
            formerIds = json.optJSONArray("formerIds").orEmpty().strings(),
            category = json.optString("category").ifBlank { null },
        )
    }

    /**
     * Treats a missing array as empty, so optional lists such as "mcc" or "formerIds" yield empty
     * results instead of null.
     */
    private fun JsonList?.orEmpty(): JsonList = this ?: JsonList.parse("[]")

    /**
     * Blank entries are dropped, so ["a", "", " "] yields ["a"].
     */
    private fun JsonList.strings(): List<String> = (0 until length()).mapNotNull { index ->
        optString(index).takeIf(String::isNotBlank)
    }

    /**
     * Entries for which optJSONObject gives null are dropped before block runs, so block only ever
     * receives objects.
     */
    private fun <T> JsonList.mapObjects(block: (JsonMap) -> T): List<T> =
        (0 until length()).mapNotNull(::optJSONObject).map(block)

    private fun bellText(json: JsonMap, profileId: String, key: String): LocalizedText =
        localized(json, key)
            ?: throw RegionProfileException("В колокольчике профиля $profileId нет текста $key")
}
