/*
 * Checks the region layer. RegionProfileParser turns profile JSON into a validated profile.
 * RegionIndexParser reads the catalogue of profiles and picks one by id or mobile country code.
 * ProfileCustomizer applies a user's ProbeSet preset, toggles and custom probes. String builders
 * assemble valid JSON that each case edits in one place, so every failure case breaks exactly one
 * rule, and error cases compare the exact user-facing RegionProfileException message.
 */
package name.dortalio.netmode.core.region

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertSame
import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.model.ProbeKind
import name.dortalio.netmode.core.model.ProbeSet

class RegionProfileTest {
    /**
     * The helpers nest: a profile holds tiers and a tier holds probes. The defaults give one
     * gov_only tier with probe p1, a minimal profile that parses.
     */
    private val p1 = """{"id":"p1","target":"https://a/"}"""
    private fun tier(mode: String = "gov_only", probes: String = p1, extra: String = "") =
        """{"id":"t1","mode":"$mode","probes":[$probes]$extra}"""
    private fun profile(extra: String = "", tiers: String = tier()) = """{"schemaVersion":1,"id":"ru","tiers":[$tiers]$extra}"""
    private fun state(id: String, modes: String, extra: String = "") = """{"id":"$id","modes":[$modes],"title":"T"$extra}"""
    /**
     * The four simple states in their required order, covering the six modes listed here.
     */
    private val states = listOf(state("none", "\"blackout\""), state("restricted", "\"gov_only\",\"whitelist\""),
        state("domestic", "\"national\",\"filtered\""), state("open", "\"open\""))
    /**
     * Replaces one state by index, so a case breaks a single rule while the other three stay
     * valid.
     */
    private fun simple(index: Int, replacement: String) =
        profile(""","simpleStates":[${states.toMutableList().also { it[index] = replacement }.joinToString(",")}]""")
    private fun plan(body: String) = profile(""","speedPlan":{"id":"sp",$body}""")
    private fun download(url: String = "https://x.ru/f", bytes: Long = 1000) = """{"title":"d","url":"$url","bytes":$bytes}"""

    @Test fun `full profile parses`() {
        val strict = state("restricted", "\"gov_only\",\"whitelist\"", ",\"strictModes\":[\"gov_only\"],\"strictTitle\":{\"EN\":\"Strict\"}")
        // Splices extra top-level fields in front of tiers: a blank MCC, a non-object category, a
        // blank former id and a string expectStatus.
        val profile = RegionProfileParser.parse(simple(1, strict).replace("\"tiers\"", """"mcc":["001",""],"experimental":true,
            "captiveProbe":{"id":"cp","kind":"generate_204","target":"http://a/","expectStatus":"204"},"categories":[{"id":"gov","icon":"gov"},7],
            "standalone":[{"id":"s1","target":"https://c/","set":"mid","category":"gov","formerIds":["old",""]}],"modeTitles":{"open":{"en":"Open!"}},
            "bell":{"offerLift":"a","offerReturn":"b","confirmLift":"c","confirmReturn":"d","firedLift":"e","firedReturn":"f"},
            "speedPlan":{"id":"sp","latency":[{"host":"ya.ru"}],"downloads":[${download()}]},"tiers""""))
        // With no title the profile id is used. Blank strings in mcc and formerIds are dropped,
        // and the non-object category entry is skipped.
        assertEquals(listOf("ru", "001", "gov", "old"), listOf(profile.title, profile.mcc.single(), profile.categories.single().id, profile.standaloneProbes[0].formerIds.single()))
        // expectStatus given as a string parses to 204, and minSuccessRatio defaults to 0.5.
        assertEquals(listOf(true, 204, 0.5, ProbeKind.GENERATE_204, ProbeSet.MID), listOf(profile.experimental, profile.captiveProbe!!.expectStatus,
            profile.tiers[0].minSuccessRatio, profile.captiveProbe.kind, profile.standaloneProbes[0].set))
        // gov_only is listed in strictModes, so the strict title wins. Its EN key matches the
        // lowercase en locale.
        assertEquals("Strict", profile.simpleStateOf(NetworkMode.GOV_ONLY)!!.title(NetworkMode.GOV_ONLY, "en"))
        // Asking for ru falls back to the text that exists: the bare string for the bell, and the
        // en entry for the mode title.
        assertEquals(listOf("e", "Open!"), listOf(profile.bell!!.firedLift.resolve("ru"), profile.modeTitles[NetworkMode.OPEN]!!.resolve("ru")))
        // The latency port defaults to 443 and samples per host to six. Planned bytes sum the
        // downloads, here one of 1000.
        assertEquals(Triple(443, 6, 1000L), profile.speedPlan!!.let { Triple(it.latency[0].port, it.samplesPerHost, it.plannedBytes) })
    }

    @Test fun `each schema error names its rule`() {
        // A missing schemaVersion reads as 0, outside 1 to 5. In the last speed-plan case, three
        // 10,000,000-byte downloads, each at the size ceiling, plus a 1000-byte upload total
        // 30,001,000 bytes, just over the 30 MB cap.
        val cases = mapOf(
            """{"id":"ru","tiers":[]}""" to "Схема профиля 0 не поддерживается, нужна 1..5",
            """{"schemaVersion":1,"tiers":[]}""" to "В профиле нет идентификатора",
            profile(tiers = "") to "В профиле ru нет ни одной ступени",
            profile(tiers = tier("open") + "," + tier()) to "Ступени профиля ru должны идти по возрастанию открытости",
            profile(tiers = tier("blackout")) to "Ступень t1 ссылается на служебный режим blackout",
            profile(tiers = tier("gov")) to "Ступень t1 ссылается на неизвестный режим",
            profile(tiers = tier(probes = "")) to "У ступени t1 нет зондов",
            profile(tiers = tier(extra = ",\"minSuccessRatio\":0")) to "У ступени t1 доля minSuccessRatio должна быть в (0; 1]",
            profile(tiers = tier(probes = """{"target":"x"}""")) to "У зонда нет идентификатора",
            profile(tiers = tier(probes = """{"id":"p1"}""")) to "У зонда p1 нет адреса",
            profile(tiers = tier(probes = """{"id":"p1","target":"x","kind":"ftp"}""")) to "У зонда p1 неизвестный вид ftp",
            profile(tiers = tier(probes = """{"id":"p1","target":"x","set":"all"}""")) to "У зонда p1 неизвестный набор all",
            profile(tiers = tier(probes = """{"id":"p1","target":"x","category":"c"}""")) to "Зонд p1 ссылается на неизвестную категорию c",
            profile(""","categories":[{"title":"c"}]""") to "У категории нет идентификатора",
            profile(""","categories":[{"id":"c","icon":"x"}]""") to "У категории c неизвестный значок x",
            profile(""","simpleStates":[]""") to "Простые состояния профиля ru должны быть none, restricted, domestic, open в этом порядке",
            simple(0, state("nothing", "\"blackout\"")) to "Неизвестное простое состояние nothing в профиле ru",
            simple(0, state("none", "")) to "У простого состояния none нет ступеней",
            simple(0, state("none", "\"offline\"")) to "Профиль ru ссылается на неизвестную ступень offline",
            simple(0, state("none", "\"blackout\",\"open\"")) to "Простые состояния профиля ru пересекаются",
            simple(2, state("domestic", "\"national\"")) to "Простые состояния профиля ru должны покрыть все ступени 0-5",
            simple(0, state("none", "\"filtered\"")).replace("\"national\",\"filtered\"", "\"national\",\"blackout\"")
                to "Простые состояния профиля ru должны идти по возрастанию открытости",
            simple(0, state("none", "\"blackout\"", ",\"strictModes\":[\"open\"]")) to "Строгие ступени состояния none должны входить в его ступени",
            simple(0, state("none", "\"blackout\"", ",\"strictModes\":[\"blackout\"]")) to "У состояния none есть строгие ступени, но нет strictTitle",
            simple(0, state("none", "\"blackout\"", ",\"overrides\":{\"open\":{}}")) to "Переопределение open не из ступеней состояния none",
            simple(0, state("none", "\"blackout\"", ",\"overrides\":{\"blackout\":\"x\"}")) to "Переопределение blackout состояния none должно быть объектом",
            simple(0, """{"id":"none","modes":["blackout"]}""") to "У простого состояния none нет заголовка",
            profile(""","bell":{"offerLift":"a"}""") to "В колокольчике профиля ru нет текста offerReturn",
            profile(""","modeTitles":{"checking":"x"}""") to "Неизвестный режим checking в modeTitles",
            profile(""","modeTitles":{"open":" "}""") to "Нет текста режима open",
            plan(""""downloads":[${download("http://x.ru/f")}]""") to "Замер требует анонимный HTTPS URL",
            plan(""""downloads":[${download(bytes = 0)}]""") to "Размер замера вне 1..10000000",
            plan(""""latency":[{"host":"a","segment":""}]""") to "Неизвестный сегмент замера",
            plan(""""latency":[{"host":"a:1"}]""") to "Неверный узел задержки",
            plan(""""samplesPerHost":11""") to "Неверный план скорости",
            plan(""""downloads":[${List(3) { download(bytes = 10_000_000) }.joinToString(",")}],"upload":${download()}""") to "План скорости превышает 30 МБ",
        )
        // Mismatches are collected rather than asserted one by one, so a single run reports every
        // wrong message.
        val failures = cases.mapNotNull { (json, message) ->
            val actual = assertFailsWith<RegionProfileException> { RegionProfileParser.parse(json) }.message
            if (actual == message) null else "$json: $actual"
        }
        assertEquals(emptyList(), failures)
        // Malformed JSON gets a generic message and keeps the parser's exception as the cause.
        val syntax = assertFailsWith<RegionProfileException> { RegionProfileParser.parse("{") }
        assertEquals("Не удалось разобрать профиль региона", syntax.message)
        assertNotNull(syntax.cause)
    }

    /**
     * The third entry has an empty id and is expected to be dropped.
     */
    private val index = """{"defaultProfile":"ru","profiles":[
        {"id":"ru","file":"regions/ru.json","mcc":["250"]},
        {"id":"kz","file":"regions/kz.json","mcc":["401"],"locales":["KK"],"experimental":true},
        {"id":"","file":"regions/none.json"}]}"""

    @Test fun `region index parses and picks a region`() {
        val parsed = RegionIndexParser.parse(index)
        assertEquals(listOf("ru", "kz"), parsed.entries.map { it.id })
        // Locales are stored lowercase.
        assertEquals(listOf("kk"), parsed.byId("kz")!!.locales)
        // An id that names an entry wins over the MCC. An unknown id falls back to the MCC match,
        // and with neither the default profile is used.
        assertEquals("kz", parsed.select("kz", "250").id)
        assertEquals("kz", parsed.select("nope", "401").id)
        assertEquals("ru", parsed.select(null, "999").id)
        assertEquals("ru", parsed.resolve(null).id)
        // A default that names no entry still resolves to ru, and leaving out defaultProfile also
        // yields ru.
        assertEquals("ru", parsed.copy(defaultProfile = "gone").resolve("999").id)
        assertEquals("ru", RegionIndexParser.parse(index.replace("\"defaultProfile\":\"ru\",", "")).defaultProfile)
    }

    @Test fun `region index errors`() {
        // An entry without a file plus a non-object entry leave nothing, which is reported as an
        // empty catalogue.
        val cases = mapOf(
            """{"defaultProfile":"ru"}""" to "В каталоге профилей нет списка profiles",
            """{"profiles":[{"id":"ru"},1]}""" to "Каталог профилей пуст",
            "[" to "Не удалось разобрать каталог профилей",
        )
        // Each edit breaks one catalogue rule: a changed file name, an MCC already used by ru, a
        // two-digit MCC, a default with no entry, or a file shared with ru. All of them get the
        // same generic message.
        val invalid = listOf("regions/kz.json" to "regions/kz-1.json", "\"401\"" to "\"250\"", "\"401\"" to "\"40\"",
            "\"defaultProfile\":\"ru\"" to "\"defaultProfile\":\"by\"", "regions/kz.json" to "regions/ru.json")
        (cases + invalid.associate { (a, b) -> index.replace(a, b) to "Некорректный каталог профилей" }).forEach { (json, message) ->
            assertEquals(message, assertFailsWith<RegionProfileException> { RegionIndexParser.parse(json) }.message, json)
        }
    }

    /**
     * Layout used below: tier t1 holds a (min by default, former id old_a) and b (mid), tier w
     * holds c (max), and s (mid) is standalone.
     */
    private val custom = RegionProfileParser.parse(profile(
        ""","standalone":[{"id":"s","target":"https://s/","set":"mid"}]""",
        tier(probes = """{"id":"a","target":"https://a/","formerIds":["old_a"]},{"id":"b","target":"https://b/","set":"mid"}""") +
            """,{"id":"w","mode":"whitelist","probes":[{"id":"c","target":"https://c/","set":"max"}]}""",
    ))

    @Test fun `overrides apply presets, toggles, custom probes and renamed ids`() {
        // old_a reaches a through formerIds. The MID preset drops c, but enabledProbeIds brings it
        // back. custom_1 joins tier w, a custom probe with a blank tier goes to extraProbes,
        // custom_off is disabled, and the unknown tier of custom_x keeps it out.
        val applied = ProfileCustomizer.apply(custom, ProfileOverrides(
            disabledProbeIds = setOf("old_a", "custom_off"),
            customProbes = listOf(CustomProbe("custom_1", "C1", "https://c1/", "w"), CustomProbe("custom_p", "P", "https://p/", ""),
                CustomProbe("custom_off", "Off", "https://o/", "t1"), CustomProbe("custom_x", "X", "https://x/", "missing")),
            preset = ProbeSet.MID,
            enabledProbeIds = setOf("c"),
        ))
        assertEquals(listOf(listOf("b"), listOf("c", "custom_1")), applied.tiers.map { t -> t.probes.map { it.id } })
        assertEquals(listOf("s"), applied.standaloneProbes.map { it.id })
        assertEquals(listOf("custom_p"), applied.extraProbes.map { it.id })
        val min = ProfileCustomizer.apply(custom, ProfileOverrides(preset = ProbeSet.MIN))
        assertEquals(listOf("a"), min.allProbes.map { it.id })
        // MAX with nothing else overridden returns the same profile instance.
        assertSame(custom, ProfileCustomizer.apply(custom, ProfileOverrides(preset = ProbeSet.MAX)))
        // MIN counts a, MID adds b and s, and MAX adds c.
        assertEquals(listOf(1, 3, 4), ProbeSet.entries.map { ProfileCustomizer.countIn(custom, it) })
        // migrate maps old_a to a, and since a is also enabled it leaves the disabled set. With a
        // explicitly enabled the overrides stop following the preset, while disabling only a
        // custom probe does not.
        val kept = ProfileOverrides(disabledProbeIds = setOf("old_a"), enabledProbeIds = setOf("a")).migrate(custom)
        assertEquals(emptySet<String>() to setOf("a"), kept.disabledProbeIds to kept.enabledProbeIds)
        assertEquals(false, kept.followsPreset)
        assertEquals(true, ProfileOverrides(disabledProbeIds = setOf("custom_1")).followsPreset)
    }
}
