/*
 * Checks report output built from one shared Verdict. The outputs are the sectioned plain-text
 * report from TechReportText, the CSV and JSON Lines tables from ReportTables and ExportTables,
 * and the ShareSummary. The verdict mixes ladder, MAX-set, personal and standalone probes over a
 * VPN on cellular, so each labelling and transport path is exercised. Text checks match whole
 * lines, so wording and spacing in the builders are part of what is asserted.
 */
package name.dortalio.netmode.core.report

import name.dortalio.netmode.core.checks.*
import name.dortalio.netmode.core.classify.CategoryState
import name.dortalio.netmode.core.classify.CategoryStatus
import name.dortalio.netmode.core.currentTimeMillis
import name.dortalio.netmode.core.formatLocalStamp
import name.dortalio.netmode.core.model.*
import name.dortalio.netmode.core.share.ShareSummary
import name.dortalio.netmode.core.share.ShareTier
import kotlin.test.*

class ReportTest {
    // A fixed timestamp lets CSV and JSON rows be compared literally.
    private val t = 1_700_000_000_000L
    private val gos = ProbeSpec("gos", "Gos", "https://www.gosuslugi.ru", category = "gov")
    // The verdict's transport is VPN, while its ConnectionInfo also carries CELLULAR, which the
    // share summary reports as the network.
    private val verdict = Verdict(
        NetworkMode.GOV_ONLY, "ru", "gov", TransportState.VPN, t, 1234,
        listOf(TierScore("gov", NetworkMode.GOV_ONLY, "G", 1, 1, 0.5), TierScore("open", NetworkMode.OPEN, "Open", 0, 1, 0.5)),
        listOf(
            ProbeResult(gos, ProbeOutcome.REACHABLE, 200, 85, null, ProbeTiming(10, 20, null), "1.3"),
            ProbeResult(ProbeSpec("yt", "YouTube, \"HD\"", "https://youtube.com", set = ProbeSet.MAX), ProbeOutcome.TIMEOUT, latencyMs = 3000, detail = "hard timeout"),
            ProbeResult(ProbeSpec("mine", "Mine", "https://example.org"), ProbeOutcome.TLS_UNTRUSTED, detail = " "),
            ProbeResult(ProbeSpec("side", "Side", "https://side.example"), ProbeOutcome.DNS_BLOCKED),
        ),
        ladderAnomaly = true, personalIds = setOf("mine"), standaloneIds = setOf("side"), mechanism = FailureMechanism.OPERATOR_STUB,
        connection = ConnectionInfo(
            TransportState.VPN, TransportState.CELLULAR, "org.vpn",
            CellularInfo(operator = "MTS", slotIndex = 0, radio = "LTE", signalDbm = -90, signalLevel = 3, mcc = "250", roaming = false),
            WifiDetails(), LinkDetails("tun0", listOf("10.8.0.2"), listOf("10.8.0.1"), mtu = 1400, validated = true, metered = false, downKbps = 5000),
        ),
    )
    private val categories = listOf(CategoryStatus("gov", "Gov", 1, 1, CategoryState.WORKS), CategoryStatus("video", "Video", 0, 0, CategoryState.UNKNOWN))

    @Test
    fun buildWritesEverySection() {
        val now = currentTimeMillis()
        // Open runs from 4,000,000 ms ago to 620,000 ms ago, then gov_only until now. That is
        // 3,380,000 and 620,000 of 4,000,000 ms, or 84.5% and 15.5%, printed as 84% and 15%.
        val history = listOf(
            TechReportText.HistoryLine(now - 4_000_000, NetworkMode.OPEN, TransportState.WIFI, "ru"),
            TechReportText.HistoryLine(now - 620_000, NetworkMode.GOV_ONLY, TransportState.CELLULAR, "ru"),
        )
        val tech = TechReport(
            t, 900, 4096, TransportState.VPN, TransportState.CELLULAR, "org.vpn",
            foreignIp = ExternalIp("198.51.100.7", "NL", null, "AS1136 KPN", GeoSource.CLOUDFLARE), russianIp = "203.0.113.9",
            localIpv6 = listOf("fe80::1"), ipv4Path = IpFamilyPath(listOf("10.8.0.2"), listOf("213.180.204.242"), true, false),
            dnsCheck = DnsCheckResult(t, DnsRouteContext("k", true), null, listOf(DnsObservation("bash.ws", listOf(SeenResolver("8.8.8.8", "US", null))))),
            captiveStatus = 204, errors = mapOf("localIpv6" to "denied"),
        )
        val device = DeviceReport(
            "1.0", 7, false, "Acme", null, "14", 34, listOf("arm64-v8a"), null, "Europe/Moscow",
            listOf(DeviceReport.SimSlot(1, "MTS", "250", "01", true, null)), null, technicalLines = listOf("extra line"),
        )
        val snapshot = TechReportText.ReportSnapshot(t + 5000, NetworkMode.GOV_ONLY, TransportState.VPN, verdict.connection, LinkState(false, true, null), "ru", null, t, "boom")
        val text = TechReportText.build(
            "2.0", snapshot, verdict, categories, tech, history,
            listOf(TechReportText.EventLine(t, "mode", "gov_only", "G")), device,
        )
        val lines = text.lines()
        // Section headings are written as == title ==, and the filter keeps their order.
        assertEquals(
            listOf("Устройство", "Вердикт", "Категории", "Ступени", "Зонды", "Подключение", "Технические проверки", "Журнал переключений", "Журнал событий"),
            lines.filter { it.startsWith("== ") }.map { it.removeSurrounding("== ", " ==") },
        )
        // SimSlot index 1 prints as SIM2, while cellular slotIndex 0 prints as SIM 1. A null MNC
        // leaves 250/, and a null phase prints as a dash. Probes without a set read as min, and
        // TLS_UNTRUSTED reads as reachable with an untrusted certificate, its blank detail
        // omitted.
        val expected = listOf(
            "SIM2: MTS, MCC/MNC 250/01, данные, роуминг ?", "extra line",
            "Лестница: 1 из 2 (ступени 1/2)", "Механизм отказа: operator_stub",
            "Аномалия лестницы: верхняя ступень пройдена при непройденной нижней",
            "Open: 0 из 1, пройдена: нет",
            "Gos <https://www.gosuslugi.ru> [лестница, набор min]: доступен, 85 мс, HTTP 200, TLS 1.3 [DNS 10 мс, соед. 20 мс, ответ —]",
            "Side <https://side.example> [вне лестницы, набор min]: ошибка DNS, 0 мс [фазы —/—/—]",
            "Mine <https://example.org> [свой, набор min]: доступен, недоверенный сертификат, 0 мс [фазы —/—/—]",
            "Мобильная сеть: оператор MTS, SIM 1, LTE, сигнал -90 дБм, уровень 3/4, MCC/MNC 250/, не роуминг",
            "Сеть: интерфейс tun0; адреса: 10.8.0.2; DNS: 10.8.0.1; MTU 1400; флаги: VALIDATED NOT_METERED; оценка канала: ↓ 5000 / ↑ — Кбит/с",
            "Радиомодули: авиарежим выкл, Wi-Fi вкл, данные ?",
            "Внешний адрес (зарубежные): 198.51.100.7 NL (Cloudflare), AS1136 KPN",
            "Утечка DNS: неизвестно",
            "IPv6: адрес есть, внешний узел не подтвердил доступ",
            "Путь IPv4 до ipv4-internet.yandex.net: TCP-соединение не установлено (интерфейс: 10.8.0.2; DNS: 213.180.204.242; маршрут: true; TCP: false; TLS: ?; HTTP: ?; уверенность: этап наблюдался)",
            "Не удалось (localIpv6): denied",
            "${formatLocalStamp(now - 620_000)} — gov_only (cellular, профиль ru)", "Доли: open 84%, gov_only 15%",
            "${formatLocalStamp(t)} — mode=gov_only (G)", "Конец отчёта.",
        )
        // Only presence is checked: each expected line must occur somewhere in the text.
        assertEquals(emptyList(), expected - lines.toSet())
    }

    @Test
    fun buildWithoutVerdictOrDataMarksMissing() {
        // No verdict, no connection and a zero check time, which prints as never checked.
        val snapshot = TechReportText.ReportSnapshot(t, NetworkMode.NO_NETWORK, TransportState.NONE, null, null, null, null, 0, null)
        val text = TechReportText.build("2.0", snapshot, null, emptyList(), null, emptyList(), emptyList())
        assertTrue(text.startsWith("NetMode 2.0 — технический отчёт\nСформирован: ${formatLocalStamp(t)}\nПрофиль: —\n"))
        assertTrue("Проверен: ещё не проверялось\nТранспорт на момент отчёта: none\nНет транспорта: no_network\n" in text)
        // Splitting on the placeholder and subtracting one counts its occurrences: four sections
        // print no data.
        assertEquals(4, text.split("нет данных\n").size - 1, text)
    }

    @Test
    fun tablesWriteCsvAndJsonLines() {
        // A field containing a comma is quoted.
        assertEquals(
            "at,type,value,label\n$t,mode,open,\"a,b\"\n",
            ReportTables.eventsCsv(listOf(TechReportText.EventLine(t, "mode", "open", "a,b"))),
        )
        // No verdict gives an empty string rather than a header-only table.
        assertEquals("", ReportTables.probesCsvOrEmpty(null))
        val probes = ReportTables.probesCsvOrEmpty(verdict).lines()
        assertEquals("at,mode,profile,transport,duration_ms,probe_id,probe_title,probe_target,outcome,http_status,latency_ms,tls,detail", probes[0])
        assertEquals("$t,gov_only,ru,vpn,1234,gos,Gos,https://www.gosuslugi.ru,reachable,200,85,1.3,", probes[1])
        // Inner quotes are doubled inside a quoted field. A null status and null TLS leave empty
        // fields.
        assertEquals("$t,gov_only,ru,vpn,1234,yt,\"YouTube, \"\"HD\"\"\",https://youtube.com,timeout,,3000,,hard timeout", probes[2])
        // The six pieces are the header, four probe rows, and an empty piece after the final
        // newline.
        assertEquals(6, probes.size)
        val history = listOf(TechReportText.HistoryLine(t, NetworkMode.OPEN, TransportState.WIFI, "ru"))
        assertEquals("{\"at\":$t,\"mode\":\"open\",\"transport\":\"wifi\",\"profile\":\"ru\"}\n", ReportTables.historyJsonl(history))
        val event = NetEvent(t, EventType.TRANSPORT, "cellular", null, verdict.connection)
        // Events with a ConnectionInfo fill the connection columns, using the raw slot index 0 and
        // an empty MNC. Events without one leave all eleven connection columns blank.
        assertEquals(
            "at,type,value,label,transport,operator,sim_slot,radio,mcc,mnc,vpn,interface,addresses,dns,mtu\n" +
                "$t,transport,cellular,,vpn,MTS,0,LTE,250,,true,tun0,10.8.0.2,10.8.0.1,1400\n$t,mode,open,,,,,,,,,,,,\n",
            ExportTables.eventsCsv(listOf(event, NetEvent(t, EventType.MODE, "open"))),
        )
    }

    @Test
    fun shareSummaryUsesCarrierAndLadderCounts() {
        val summary = ShareSummary.of(verdict, categories)
        // The network is the cellular link under the VPN, with vpn flagged separately.
        assertEquals(TransportState.CELLULAR, summary.network)
        assertTrue(summary.vpn)
        // Counts come from the tier scores: 1 of 1 and 0 of 1 make 1 of 2.
        assertEquals(1 to 2, summary.reachable to summary.total)
        // With the gov category known the tiers are hidden; with only the unknown video category
        // they are shown.
        assertEquals(false, summary.showTiers)
        assertEquals(listOf(ShareTier("G", 1, 1, true), ShareTier("Open", 0, 1, false)), summary.tiers)
        val plain = ShareSummary.of(verdict.copy(transport = TransportState.WIFI, connection = null), categories.drop(1))
        assertEquals(TransportState.WIFI to false, plain.network to plain.vpn)
        assertTrue(plain.showTiers)
        // A VPN transport alone still flags vpn when connection details are missing.
        assertTrue(ShareSummary.of(verdict.copy(connection = null), emptyList()).vpn)
    }
}
