package name.dortalio.netmode.core.checks

/**
 * [TechReport] → вердикты блоков.
 */
object TechVerdicts {
    private const val NO_CONTENT = 204
    /**
     * 20 bytes of IPv4 plus 8 of ICMP. A 1472-byte payload gives a path MTU of 1500.
     */
    private const val IPV4_ICMP_HEADERS = 28

    internal fun dns(r: TechReport): DnsVerdict {
        // Prefers dnsCheck, else wraps the legacy dnsLeak result so one assessment applies to
        // both. With neither present the result is UNKNOWN.
        val check = r.dnsCheck ?: r.dnsLeak?.let {
            DnsCheckResult(
                checkedAt = r.startedAt,
                context = DnsRouteContext("legacy", r.vpn),
                exit = it.exit,
                observations = listOf(DnsObservation("bash.ws", it.resolvers))
            )
        } ?: return DnsVerdict.UNKNOWN
        // Only NO_SIGN and POSSIBLE_LEAK give a definite verdict. Any other risk maps to UNKNOWN.
        return when (check.assessment.risk) {
            DnsRisk.NO_SIGN -> DnsVerdict.MATCH
            DnsRisk.POSSIBLE_LEAK -> DnsVerdict.MISMATCH
            else -> DnsVerdict.UNKNOWN
        }
    }

    /**
     * Страна выхода и её источник: bash.ws предпочтительнее, иначе страна внешнего IP
     * (источник по умолчанию — ipinfo). null — нет данных.
     */
    fun exitCountry(r: TechReport): Pair<String, GeoSource>? {
        // A bash.ws country wins even when foreignIp also has one.
        r.dnsLeak?.exit?.country?.let { return it to GeoSource.BASH_WS }
        val fip = r.foreignIp ?: return null
        val cc = fip.country ?: return null
        return cc to (fip.geoSource ?: GeoSource.IPINFO)
    }

    /**
     * Расхождение геолокации ОДНОГО выхода двумя источниками. Поднимается ТОЛЬКО когда оба
     * назвали один и тот же IP выхода, но страны разошлись. Пустое поле — «нет сигнала», не
     * конфликт.
     */
    fun geoConflict(r: TechReport): GeoConflict? {
        val exit = r.dnsLeak?.exit ?: return null
        val foreign = r.foreignIp ?: return null
        val bashWs = exit.country ?: return null
        val ipinfo = foreign.country ?: return null
        // A conflict needs the same exit IP. Countries compare case-insensitively, so "de" and
        // "DE" do not conflict.
        if (exit.ip != foreign.ip || bashWs.equals(ipinfo, ignoreCase = true)) return null
        return GeoConflict(foreign.ip, bashWs, ipinfo, foreign.geoSource ?: GeoSource.IPINFO)
    }

    fun routing(r: TechReport): RoutingVerdict {
        val russian = r.russianIp ?: return RoutingVerdict.UNKNOWN
        val foreign = r.foreignIp?.ip ?: return RoutingVerdict.UNKNOWN
        // Both lookups seeing one IP means all traffic leaves through a single route.
        return if (russian == foreign) RoutingVerdict.SINGLE else RoutingVerdict.SPLIT
    }

    // WORKS: есть внешний IPv6; LOCAL_ONLY: адреса v6 есть только локально; иначе ABSENT.
    fun ipv6(r: TechReport): Ipv6Verdict =
        when {
            r.externalIpv6 != null -> Ipv6Verdict.WORKS
            r.localIpv6.isNotEmpty() -> Ipv6Verdict.LOCAL_ONLY
            else -> Ipv6Verdict.ABSENT
        }

    fun captive(r: TechReport): Boolean? {
        // A true flag wins. Otherwise any status but 204 counts as captive, and no status gives
        // null.
        if (r.captiveFlag == true) return true
        val status = r.captiveStatus ?: return null
        return status != NO_CONTENT
    }

    /**
     * Глобальные v6 (без префикса). Отбрасывает link-local fe80::/10, loopback ::1
     * и unique-local fc00::/7.
     */
    fun globalIpv6(addresses: List<String>): List<String> =
        addresses.map { it.substringBefore('/') }
            .filter { ':' in it }
            .filterNot { a ->
                val l = a.lowercase()
                // Text prefixes fe8 to feb cover fe80::/10, and fc/fd cover fc00::/7. Entries
                // without ':' were already dropped as IPv4.
                l.startsWith("fe8") || l.startsWith("fe9") ||
                    l.startsWith("fea") || l.startsWith("feb") ||
                    l.startsWith("fc") || l.startsWith("fd") ||
                    l == "::1"
            }

    /** MTU пути = payload самого большого прошедшего ICMP echo + 28 (IPv4 20 + ICMP 8). */
    fun pathMtu(largestPayload: Int?): Int? = largestPayload?.plus(IPV4_ICMP_HEADERS)
}
