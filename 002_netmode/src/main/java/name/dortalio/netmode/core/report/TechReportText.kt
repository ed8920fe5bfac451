/*
 * Renders a plain-text diagnostic report from a captured snapshot, the last verdict, category
 * states, technical checks, device info and two journals. The public build appends a header and
 * then a fixed sequence of titled sections through the section helper. Each section gets its lines
 * from a private formatter that turns one input into a List<String>. Optional inputs (device,
 * verdict, tech) drop their sections entirely when null. Sections whose formatter returns an empty
 * list still appear, with a no-data placeholder. The object holds no state between calls.
 */
package name.dortalio.netmode.core.report

import name.dortalio.netmode.core.formatLocalStamp
import name.dortalio.netmode.core.checks.DnsReportText
import name.dortalio.netmode.core.checks.DnsVerdict
import name.dortalio.netmode.core.checks.IpFamilyPath
import name.dortalio.netmode.core.checks.Ipv6Verdict
import name.dortalio.netmode.core.checks.PathGap
import name.dortalio.netmode.core.checks.RoutingVerdict
import name.dortalio.netmode.core.checks.TechReport
import name.dortalio.netmode.core.checks.TechVerdicts
import name.dortalio.netmode.core.classify.CategoryStatus
import name.dortalio.netmode.core.model.CellularInfo
import name.dortalio.netmode.core.model.ConnectionInfo
import name.dortalio.netmode.core.model.LinkDetails
import name.dortalio.netmode.core.model.LinkState
import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.model.ProbeResult
import name.dortalio.netmode.core.model.TransportState
import name.dortalio.netmode.core.model.Verdict
import name.dortalio.netmode.core.model.WifiDetails

/**
 * Text export of everything the user sees — verdict, categories, tier scores,
 * per-probe results with timing/TLS, the technical block, the switch journal,
 * the event log and the mode shares. The report is sequential plain text.
 */
object TechReportText {

    /** State captured for the report. */
    data class ReportSnapshot(
        val now: Long,
        val mode: NetworkMode?,
        val transport: TransportState?,
        val connection: ConnectionInfo?,
        val link: LinkState?,
        val profileId: String?,
        val profileTitle: String?,
        val lastCheckedAt: Long,
        val error: String?,
    )

    /**
     * One entry of the switch journal: when a mode was recorded, with its transport and profile
     * id. The same list also feeds the per-mode share calculation.
     */
    data class HistoryLine(
        val at: Long,
        val mode: NetworkMode,
        val transport: TransportState,
        val profileId: String,
    )

    /**
     * One event-log entry, printed as type=value with the optional label in parentheses.
     */
    data class EventLine(
        val at: Long,
        val type: String,
        val value: String,
        val label: String?,
    )

    /**
     * Assembles the whole report in one StringBuilder. Section order is fixed: device (only when
     * given), verdict, categories, then tiers and probes (only for a non-null verdict), then
     * connection, technical checks (only for a non-null tech), and finally the two journals.
     * appVersion only feeds the header line; the device block prints its own version field.
     */
    fun build(
        appVersion: String,
        snapshot: ReportSnapshot,
        verdict: Verdict?,
        categories: List<CategoryStatus>,
        tech: TechReport?,
        history: List<HistoryLine>,
        events: List<EventLine>,
        device: DeviceReport? = null,
    ): String = buildString {
        appendLine("NetMode $appVersion — технический отчёт")
        appendLine("Сформирован: ${stamp(snapshot.now)}")
        /**
         * Falls back from the human title to the raw profile id, then to a dash, so the header
         * line is never blank.
         */
        val profileTitle = snapshot.profileTitle ?: snapshot.profileId ?: "—"
        appendLine("Профиль: $profileTitle")
        appendLine()

        if (device != null) section("Устройство", deviceLines(device))
        section("Вердикт", verdictLines(snapshot, verdict))
        section("Категории", categoryLines(categories))
        if (verdict != null) {
            section("Ступени", tierLines(verdict))
            section("Зонды", probeLines(verdict))
        }
        section("Подключение", connectionLines(snapshot.connection, snapshot.link, snapshot.transport))
        if (tech != null) section("Технические проверки", techLines(tech))
        section("Журнал переключений", historyLines(history))
        section("Журнал событий", eventLines(events))
        appendLine("Конец отчёта.")
    }

    /**
     * Every section is a header line, its body and a trailing blank line. An empty list prints the
     * no-data placeholder instead of an empty body, so an empty journal stays visible in the
     * report.
     */
    private fun StringBuilder.section(title: String, lines: List<String>) {
        appendLine("== $title ==")
        if (lines.isEmpty()) {
            appendLine("нет данных")
        } else {
            lines.forEach { appendLine(it) }
        }
        appendLine()
    }

    /**
     * The common lines (mode, last check time, error) come first, and the rest depends on whether
     * a verdict exists. Without one, only the current transport is reported, plus an extra line
     * when that transport is NONE.
     */
    private fun verdictLines(snapshot: ReportSnapshot, verdict: Verdict?): List<String> {
        val lines = mutableListOf<String>()
        lines += "Режим: ${snapshot.mode?.id ?: "—"}"
        // A lastCheckedAt of zero or less is treated as "never checked", so no timestamp is
        // formatted for it.
        lines += "Проверен: ${
            if (snapshot.lastCheckedAt > 0) stamp(snapshot.lastCheckedAt) else "ещё не проверялось"
        }"
        snapshot.error?.let { lines += "Ошибка проверки: $it" }

        if (verdict == null) {
            lines += "Транспорт на момент отчёта: ${snapshot.transport?.id ?: "—"}"
            if (snapshot.transport == TransportState.NONE) {
                lines += "Нет транспорта: ${snapshot.mode?.id ?: "—"}"
            }
        } else {
            lines += "Ступень: ${verdict.tierId ?: "—"}"
            lines += "Профиль вердикта: ${verdict.profileId}"
            // Also counts passing tier scores against all tiers. For example, 7 reachable of 10
            // probes with 3 of 4 tiers passing prints "7 из 10 (ступени 3/4)".
            lines += "Лестница: ${verdict.reachableCount} из ${verdict.probeCount} " +
                "(ступени ${verdict.tierScores.count { it.passes }}/${verdict.tierScores.size})"
            lines += "Отвечают: ${verdict.reachableCount} из ${verdict.probeCount}"
            lines += "Длительность прогона: ${verdict.durationMs} мс"
            verdict.mechanism?.let { lines += "Механизм отказа: ${it.id}" }
            // Set when a higher tier passed while a lower one did not.
            if (verdict.ladderAnomaly) {
                lines += "Аномалия лестницы: верхняя ступень пройдена при непройденной нижней"
            }
        }
        return lines
    }

    /**
     * One line per category, in the given order, with its passed/total counts. The when over
     * CategoryState is an expression with no else branch, so every state must be listed for it to
     * compile.
     */
    private fun categoryLines(categories: List<CategoryStatus>): List<String> =
        categories.map { category ->
            val state = when (category.state) {
                name.dortalio.netmode.core.classify.CategoryState.WORKS -> "работает"
                name.dortalio.netmode.core.classify.CategoryState.PARTIAL -> "частично"
                name.dortalio.netmode.core.classify.CategoryState.DOWN -> "не работает"
                name.dortalio.netmode.core.classify.CategoryState.UNKNOWN -> "не проверялось"
            }
            "${category.title}: $state (${category.passed} из ${category.total})"
        }

    private fun tierLines(verdict: Verdict): List<String> =
        verdict.tierScores.map { score ->
            "${score.title}: ${score.passed} из ${score.total}, " +
                "пройдена: ${if (score.passes) "да" else "нет"}"
        }

    /**
     * Lists ladder, standalone and personal results in that order. Scope is chosen by id
     * membership, and personal is checked before standalone, so an id in both sets is labelled
     * personal; an id in neither is labelled ladder.
     */
    private fun probeLines(verdict: Verdict): List<String> =
        (verdict.ladderResults + verdict.standaloneResults + verdict.personalResults).map { result ->
            val scope = when {
                result.spec.id in verdict.personalIds -> "свой"
                result.spec.id in verdict.standaloneIds -> "вне лестницы"
                else -> "лестница"
            }
            val outcome = outcomeName(result)
            // Missing timing collapses to a fixed placeholder. Present timing prints each phase,
            // and ms turns a null phase into a dash.
            val timing = result.timing?.let { timing ->
                " [DNS ${ms(timing.dnsMs)}, соед. ${ms(timing.connectMs)}, ответ ${ms(timing.responseMs)}]"
            } ?: " [фазы —/—/—]"
            val tls = result.tlsVersion?.let { ", TLS $it" } ?: ""
            val http = result.httpStatus?.let { ", HTTP $it" } ?: ""
            // Blank detail text is dropped, so no dangling comma is appended.
            val detail = result.detail?.takeIf { it.isNotBlank() }?.let { ", $it" } ?: ""
            "${result.spec.title} <${result.spec.target}> [$scope, набор ${result.spec.set.id}]: " +
                "$outcome, ${result.latencyMs} мс$http$tls$timing$detail"
        }

    /**
     * Maps each ProbeOutcome to a fixed phrase; TLS_UNTRUSTED is still worded as reachable, with
     * the certificate caveat.
     */
    private fun outcomeName(result: ProbeResult): String = when (result.outcome) {
        name.dortalio.netmode.core.model.ProbeOutcome.REACHABLE -> "доступен"
        name.dortalio.netmode.core.model.ProbeOutcome.TLS_UNTRUSTED -> "доступен, недоверенный сертификат"
        name.dortalio.netmode.core.model.ProbeOutcome.DNS_BLOCKED -> "ошибка DNS"
        name.dortalio.netmode.core.model.ProbeOutcome.CONNECT_REFUSED -> "соединение отклонено"
        name.dortalio.netmode.core.model.ProbeOutcome.TLS_RESET -> "соединение разорвано при TLS"
        name.dortalio.netmode.core.model.ProbeOutcome.TIMEOUT -> "таймаут"
        name.dortalio.netmode.core.model.ProbeOutcome.UNEXPECTED_RESPONSE -> "неожиданный ответ"
        name.dortalio.netmode.core.model.ProbeOutcome.ERROR -> "ошибка проверки"
    }

    // ---- Connection ----

    private fun connectionLines(
        info: ConnectionInfo?,
        link: LinkState?,
        transport: TransportState?,
    ): List<String> = buildList {
        // The transport from the snapshot takes precedence over the one stored in ConnectionInfo.
        val currentTransport = transport ?: info?.transport
        add("Транспорт: ${currentTransport?.id ?: "—"}")
        // Without ConnectionInfo only the transport and the radio switch states can be reported,
        // so the builder returns early.
        if (info == null) {
            add("Радиомодули: ${linkLine(link)}")
            return@buildList
        }
        if (info.vpn) {
            add("VPN: включён${info.vpnPackage?.let { " ($it)" }.orEmpty()}")
            add("Нижний транспорт: ${info.underlying?.id ?: "—"}")
        } else {
            add("VPN: выключен")
        }
        // Each detail helper returns null when its input is absent, and that line is then skipped.
        cellularLines(info.cellular)?.let(::add)
        wifiLines(info.wifi)?.let(::add)
        linkLines(info.link)?.let(::add)
        add("Радиомодули: ${linkLine(link)}")
    }

    /**
     * Joins whichever cellular fields are set into one line. If none are set, the line still
     * appears with a no-data marker, because the info object itself exists.
     */
    private fun cellularLines(cell: CellularInfo?): String? {
        cell ?: return null
        val parts = buildList {
            cell.operator?.let { add("оператор $it") }
            // slotIndex is zero-based, so slot 0 prints as SIM 1.
            cell.slotIndex?.let { add("SIM ${it + 1}") }
            cell.subscriptionId?.let { add("subId $it") }
            cell.radio?.let(::add)
            // Signal is printed only when both dBm and level are known, with the level shown out
            // of 4.
            if (cell.signalDbm != null && cell.signalLevel != null) {
                add("сигнал ${cell.signalDbm} дБм, уровень ${cell.signalLevel}/4")
            }
            if (cell.mcc != null) add("MCC/MNC ${cell.mcc}/${cell.mnc ?: ""}")
            cell.roaming?.let { add(if (it) "роуминг" else "не роуминг") }
        }
        return "Мобильная сеть: ${parts.ifEmpty { listOf("нет данных") }.joinToString(", ")}"
    }

    private fun wifiLines(wifi: WifiDetails?): String? {
        wifi ?: return null
        val parts = buildList {
            wifi.frequencyMhz?.let { add("$it МГц") }
            wifi.standard?.let { add("Wi-Fi $it") }
            // Speed and RSSI share one fragment, printed when at least one is known, with a dash
            // standing in for the missing value.
            if (wifi.linkSpeedMbps != null || wifi.rssiDbm != null) {
                add("скорость ${wifi.linkSpeedMbps ?: "—"} Мбит/с, RSSI ${wifi.rssiDbm ?: "—"} дБм")
            }
        }
        return "Wi-Fi: ${parts.ifEmpty { listOf("нет данных") }.joinToString(", ")}"
    }

    private fun linkLines(link: LinkDetails?): String? {
        link ?: return null
        val parts = buildList {
            link.interfaceName?.let { add("интерфейс $it") }
            if (link.addresses.isNotEmpty()) add("адреса: ${link.addresses.joinToString(", ")}")
            if (link.dnsServers.isNotEmpty()) add("DNS: ${link.dnsServers.joinToString(", ")}")
            link.privateDns?.let { add("частный DNS: $it") }
            link.mtu?.let { add("MTU $it") }
            // Validated and metered print both their true and false forms, while captive portal
            // prints only when true. Null values are omitted entirely.
            val flags = listOfNotNull(
                link.validated?.let { if (it) "VALIDATED" else "NOT_VALIDATED" },
                if (link.captivePortal == true) "CAPTIVE_PORTAL" else null,
                link.metered?.let { if (it) "METERED" else "NOT_METERED" },
            )
            if (flags.isNotEmpty()) add("флаги: ${flags.joinToString(" ")}")
            if (link.downKbps != null || link.upKbps != null) {
                add("оценка канала: ↓ ${link.downKbps ?: "—"} / ↑ ${link.upKbps ?: "—"} Кбит/с")
            }
        }
        // Link fragments are joined with semicolons, unlike the comma-joined cellular and Wi-Fi
        // lines, since the address and DNS fragments contain comma-separated lists themselves.
        return "Сеть: ${parts.ifEmpty { listOf("нет данных") }.joinToString("; ")}"
    }

    /**
     * Summarises the radio switches. A null Wi-Fi or data state prints a question mark rather than
     * on or off.
     */
    private fun linkLine(link: LinkState?): String {
        link ?: return "нет данных"
        val airplane = if (link.airplaneMode) "авиарежим вкл" else "авиарежим выкл"
        val wifi = when (link.wifiEnabled) {
            true -> "Wi-Fi вкл"
            false -> "Wi-Fi выкл"
            null -> "Wi-Fi ?"
        }
        val data = when (link.dataEnabled) {
            true -> "данные вкл"
            false -> "данные выкл"
            null -> "данные ?"
        }
        return "$airplane, $wifi, $data"
    }

    // ---- Technical checks ----

    private fun techLines(tech: TechReport): List<String> = buildList {
        add(
            "Проверены: ${stamp(tech.startedAt)}, длительность ${tech.durationMs} мс, " +
                "трафик ${tech.bytesUsed} байт",
        )
        add("Транспорт: ${tech.transport.id}${tech.underlying?.let { ", нижний ${it.id}" }.orEmpty()}")
        // The VPN state is chosen in priority order: an active default VPN, then a VPN that is up
        // but not the default network, then an "anyVpn" entry in errors (shown as unknown), and
        // otherwise off.
        add(
            "VPN: ${
                when {
                    tech.vpn -> "включён${tech.vpnPackage?.let { " ($it)" }.orEmpty()}"
                    tech.anyVpn -> "поднят, но не сеть по умолчанию"
                    "anyVpn" in tech.errors -> "неизвестно"
                    else -> "выключен"
                }
            }",
        )
        // The optional city and org are appended after the geo part only when present. With
        // neither, the line ends after the geo part.
        tech.foreignIp?.let { ip ->
            val geo = geoName(ip.country, ip.geoSource)
            val rest = listOfNotNull(ip.city, ip.org).joinToString(", ").let { if (it.isBlank()) "" else ", $it" }
            add("Внешний адрес (зарубежные): ${ip.ip} $geo$rest")
        }
        tech.russianIp?.let { add("Внешний адрес (российские): $it") }
        // The routing, DNS, IPv6 and captive-portal verdicts come from TechVerdicts; this object
        // only maps them to text.
        add(
            "Маршруты: ${
                when (TechVerdicts.routing(tech)) {
                    RoutingVerdict.SPLIT -> "разделены (у российских и зарубежных разные адреса)"
                    RoutingVerdict.SINGLE -> "единый адрес"
                    RoutingVerdict.UNKNOWN -> "неизвестно"
                }
            }",
        )
        add("Утечка DNS: ${dnsName(tech)}")
        tech.dnsCheck?.let { add(DnsReportText.details(it)) }
        add("IPv6: ${ipv6Name(tech)}")
        // Path lines appear only for address families that have a path result.
        tech.ipv4Path?.let { add("Путь IPv4 до ipv4-internet.yandex.net: ${pathName(it)}") }
        tech.ipv6Path?.let { add("Путь IPv6 до ipv6-internet.yandex.net: ${pathName(it)}") }
        add("Портал: ${captiveName(tech)}")
        // Leak-test output: the exit address, one indented line per resolver seen, and the
        // service's own conclusion when one is supplied.
        tech.dnsLeak?.let { leak ->
            add("DNS-утечка: выход ${leak.exit?.ip ?: "—"} ${leak.exit?.country.orEmpty()}")
            leak.resolvers.forEach { add("  резолвер: ${it.ip} ${listOfNotNull(it.country, it.org).joinToString(", ")}") }
            leak.conclusion?.let { add("  вывод сервиса: $it") }
        }
        tech.akamaiResolver?.let { add("Резолвер глазами Akamai: $it") }
        if (tech.networkDns.isNotEmpty()) add("DNS сети: ${tech.networkDns.joinToString(", ")}")
        tech.privateDns?.let { add("Частный DNS: $it") }
        tech.externalIpv6?.let { add("Внешний IPv6: $it") }
        if (tech.localIpv6.isNotEmpty()) add("Локальные IPv6: ${tech.localIpv6.joinToString(", ")}")
        tech.captiveStatus?.let { add("Портал авторизации: HTTP $it") }
        tech.validated?.let { add("Система считает сеть проверенной: $it") }
        tech.captiveFlag?.let { add("Флаг портала системы: $it") }
        tech.interfaceMtu?.let { add("MTU интерфейса: $it") }
        tech.pathMtu?.let { add("MTU пути: $it") }
        // Every failed sub-check recorded in errors is listed last, with its key and reason.
        tech.errors.forEach { (key, reason) -> add("Не удалось ($key): $reason") }
    }

    private fun deviceLines(device: DeviceReport): List<String> = buildList {
        // Manufacturer and model are space-joined, skipping nulls. A dash appears when the result
        // is blank.
        add("Модель: ${listOfNotNull(device.manufacturer, device.model).joinToString(" ").ifBlank { "—" }}")
        add("Система: Android ${device.androidRelease ?: "—"} (API ${device.sdkInt})")
        if (device.abis.isNotEmpty()) add("ABI: ${device.abis.joinToString(", ")}")
        device.locale?.let { add("Язык: $it") }
        device.timezone?.let { add("Пояс: $it") }
        add("Сборка: ${device.appVersion} (${device.versionCode}, ${if (device.debug) "debug" else "release"})")
        // slotIndex is zero-based here too. Roaming has three states, and null prints a question
        // mark.
        device.simSlots.forEach { slot ->
            add(
                "SIM${slot.slotIndex + 1}: ${slot.carrierName ?: "—"}, " +
                    "MCC/MNC ${slot.mcc ?: "—"}/${slot.mnc ?: "—"}, " +
                    (if (slot.isDataSim) "данные" else "не данные") + ", " +
                    when (slot.isRoaming) {
                        true -> "роуминг"
                        false -> "дома"
                        null -> "роуминг ?"
                    },
            )
        }
        device.apnAttemptNote?.let { add("APN: $it") }
        // wifiExtra is appended directly after the colon with no added space, and blank values are
        // skipped.
        device.wifiExtra?.takeIf { it.isNotBlank() }?.let { add("Wi-Fi (система):$it") }
        // Preformatted technical lines from the device report are copied verbatim at the end of
        // the section.
        addAll(device.technicalLines)
    }

    // ---- Journals ----

    private fun historyLines(history: List<HistoryLine>): List<String> = buildList {
        // Entries are printed in the order given, followed by one summary line of per-mode shares
        // from ReportTables when that list is non-empty.
        history.forEach { entry ->
            add("${stamp(entry.at)} — ${entry.mode.id} (${entry.transport.id}, профиль ${entry.profileId})")
        }
        val shares = ReportTables.historyShares(history)
        if (shares.isNotEmpty()) {
            // Shares are fractions passed to percent, so a share of 0.5 prints as "50%".
            add("Доли: ${shares.joinToString(", ") { (mode, share) -> "$mode ${percent(share)}" }}")
        }
    }

    private fun eventLines(events: List<EventLine>): List<String> =
        events.map { event ->
            "${stamp(event.at)} — ${event.type}=${event.value}${event.label?.let { " ($it)" }.orEmpty()}"
        }

    /**
     * Country is required, otherwise only a dash is shown. The geo source title goes in
     * parentheses, or a dash when the source is null; for example, country DE with no source gives
     * "DE (—)".
     */
    private fun geoName(country: String?, source: name.dortalio.netmode.core.checks.GeoSource?): String {
        if (country == null) return "—"
        val name = source?.title ?: "—"
        return "$country ($name)"
    }

    private fun dnsName(tech: TechReport): String = when (TechVerdicts.dns(tech)) {
        DnsVerdict.MATCH -> "признаков не обнаружено в этой проверке"
        DnsVerdict.MISMATCH -> "возможна (DNS не согласуется с сетью выхода)"
        DnsVerdict.UNKNOWN -> "неизвестно"
    }

    /**
     * Names the first failing stage of an IP-family path check, then lists every observed stage
     * value. Null observations print "?" and an empty address list prints "нет", so "not measured"
     * and "measured, nothing found" stay distinct.
     */
    private fun pathName(path: IpFamilyPath): String {
        val gap = when (path.firstGap) {
            PathGap.INTERFACE -> "нет адреса интерфейса"
            PathGap.DNS -> "DNS не вернул адрес"
            PathGap.ROUTE -> "нет маршрута к адресу"
            PathGap.TCP -> "TCP-соединение не установлено"
            PathGap.TLS -> "TLS-обмен не завершился"
            PathGap.HTTP -> "HTTP-запрос не завершился успешно"
            PathGap.NONE -> "TCP, TLS и HTTP прошли"
            PathGap.UNKNOWN -> "первый пробел неизвестен"
        }
        // Confidence is low only for UNKNOWN. Any other gap, including NONE, counts as an observed
        // stage.
        val confidence = if (path.firstGap == PathGap.UNKNOWN) {
            "недостаточно данных"
        } else {
            "этап наблюдался"
        }
        val interfaceText = path.interfaceAddresses?.joinToString(", ")?.ifEmpty { "нет" } ?: "?"
        val resolvedText = path.resolvedAddresses?.joinToString(", ")?.ifEmpty { "нет" } ?: "?"
        val routeText = path.routeToTarget?.toString() ?: "?"
        val tcpText = path.tcpConnected?.toString() ?: "?"
        val tlsText = path.tlsVerified?.toString() ?: "?"
        // HTTP shows the status code when known, otherwise the boolean ok flag, otherwise "?".
        val httpStatus = path.httpStatus ?: path.httpOk ?: "?"
        return "$gap (интерфейс: $interfaceText; DNS: $resolvedText; маршрут: $routeText; " +
            "TCP: $tcpText; TLS: $tlsText; HTTP: $httpStatus; уверенность: $confidence)"
    }

    private fun ipv6Name(tech: TechReport): String =
        when {
            // When neither an external nor a local IPv6 address was found and the local lookup
            // itself is recorded as failed, the text is "unknown". TechVerdicts.ipv6 is not
            // consulted in that case.
            tech.externalIpv6 == null && tech.localIpv6.isEmpty() && "localIpv6" in tech.errors ->
                "неизвестно"
            else -> when (TechVerdicts.ipv6(tech)) {
                Ipv6Verdict.WORKS -> "работает (${tech.externalIpv6})"
                Ipv6Verdict.LOCAL_ONLY -> "адрес есть, внешний узел не подтвердил доступ"
                Ipv6Verdict.ABSENT -> "нет"
            }
        }

    /**
     * captive returns a nullable Boolean, where null means undetermined. The HTTP status, or "?",
     * is shown for both known outcomes.
     */
    private fun captiveName(tech: TechReport): String = when (TechVerdicts.captive(tech)) {
        true -> "есть (HTTP ${tech.captiveStatus ?: "?"})"
        false -> "нет (HTTP ${tech.captiveStatus ?: "?"})"
        null -> "неизвестно"
    }

    /**
     * A null duration prints as a dash.
     */
    private fun ms(value: Long?): String = value?.let { "$it мс" } ?: "—"

    /**
     * Truncates toward zero, so a share of 0.999 prints as 99%.
     */
    private fun percent(share: Double): String = "${(share * 100).toLong()}%"

    /**
     * All timestamps go through formatLocalStamp, so every section uses the same local time
     * format.
     */
    private fun stamp(at: Long): String = formatLocalStamp(at)

}
