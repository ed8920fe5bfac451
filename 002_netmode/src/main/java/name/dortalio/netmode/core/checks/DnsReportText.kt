/*
 * Turns a DNS check result into user-facing text, in Russian by default or English when the flag
 * is set. title and explanation map the assessment's risk and reason to fixed strings, and a null
 * result gets the auto-check label and schedule text. details joins both with a leak caveat,
 * sources, exit, resolvers and failed sources into one multi-line report.
 */
package name.dortalio.netmode.core.checks

object DnsReportText {
    /**
     * The when covers every DnsRisk value plus null with no else branch, so adding a risk value
     * makes this fail to compile until it gets a title.
     */
    fun title(result: DnsCheckResult?, english: Boolean = false): String = when (result?.assessment?.risk) {
        DnsRisk.POSSIBLE_LEAK -> if (english) "Possible DNS leak" else "Возможна утечка DNS"
        DnsRisk.NO_SIGN -> if (english) "No DNS leak signs found" else "Признаков утечки DNS не обнаружено"
        DnsRisk.NO_VPN -> if (english) "DNS checked · no device VPN detected" else "DNS проверен · VPN на устройстве не обнаружен"
        DnsRisk.UNKNOWN -> if (english) "DNS: not enough evidence" else "DNS: недостаточно данных"
        null -> if (english) "Automatic DNS check" else "Автопроверка DNS"
    }

    /**
     * Chosen by reason rather than risk, so the headline and this sentence come from separate
     * fields of the same assessment.
     */
    fun explanation(result: DnsCheckResult?, english: Boolean = false): String = when (result?.assessment?.reason) {
        DnsReason.PHYSICAL_DNS -> if (english) "A resolver matches the physical connection's DNS." else "Обнаружен DNS обычного подключения при активном VPN."
        DnsReason.BASELINE_DNS -> if (english) "A resolver matches this connection without VPN." else "Резолвер совпадает с проверкой этой сети без VPN."
        DnsReason.OTHER_NETWORK -> if (english) "DNS and the VPN exit use different networks (ASN), even within one country." else "DNS и выход VPN принадлежат разным сетям (ASN), даже если страна одна."
        DnsReason.OTHER_COUNTRY -> if (english) "DNS and the traffic exit have different countries." else "Страны DNS и выхода трафика различаются."
        DnsReason.MATCH -> if (english) "Both observers match the exit network or VPN DNS. This is not a guarantee for every app." else "Оба источника согласуются с сетью выхода или DNS VPN. Это не гарантия для всех приложений."
        DnsReason.VPN_OFF -> if (english) "Resolvers are listed in details. A VPN on the router cannot be detected; its leaks cannot be assessed." else "Резолверы — в подробностях. VPN на роутере не определяется; его утечку оценить нельзя."
        DnsReason.VPN_UNKNOWN -> if (english) "VPN state could not be determined." else "Не удалось определить состояние VPN."
        DnsReason.NO_RESOLVERS -> if (english) "DNS observers did not respond. Retry when connectivity is restored." else "Источники DNS не ответили. Повторите после восстановления связи."
        DnsReason.INCOMPLETE -> if (english) "Need both observers and resolver network data; matching countries alone are insufficient." else "Нужны оба источника и данные о сети резолверов; совпадения страны недостаточно."
        null -> if (english) "Runs when monitoring refreshes, at most once per 10 minutes on the same network." else "При обновлении мониторинга, не чаще раза в 10 минут в той же сети."
    }

    /**
     * Lines are appended in a fixed order: title, explanation, the caveat only for POSSIBLE_LEAK,
     * sources, exit, resolvers, errors. The final trim drops the newline left by the last
     * appendLine.
     */
    fun details(result: DnsCheckResult, english: Boolean = false): String = buildString {
        appendLine(title(result, english))
        appendLine(explanation(result, english))
        if (result.assessment.risk == DnsRisk.POSSIBLE_LEAK) {
            appendLine(
                if (english) {
                    "A separate DNS provider can be intentional: this warning does not prove VPN bypass."
                } else {
                    "Отдельный DNS-провайдер может быть настроен намеренно: это риск, а не доказательство обхода VPN."
                },
            )
        }
        // Sources are joined with ", ". An empty observation list yields a blank string, which
        // becomes a dash.
        appendLine((if (english) "Sources: " else "Источники: ") + result.observations.joinToString { it.source }.ifBlank { "—" })
        // The exit line appears only when an exit was recorded. Resolvers below get no label.
        result.exit?.let { appendLine((if (english) "Traffic exit: " else "Выход трафика: ") + resolver(it)) }
        result.resolvers.forEach { appendLine(resolver(it)) }
        // Sorting keeps this line in the same order however the failures were collected.
        if (result.errors.isNotEmpty()) appendLine((if (english) "Unavailable: " else "Не ответили: ") + result.errors.sorted().joinToString())
    }.trim()

    /**
     * Null fields are skipped. With only ip and org set, the result is "ip · org".
     */
    fun resolver(value: SeenResolver): String =
        listOfNotNull(value.ip, value.country, value.org).joinToString(" · ")
}
