/*
 * Tests the DNS leak check against canned HTTP bodies and lookups, then the pure parts behind it:
 * ipleak parsing and the public-address filter, the ordered assessment rules, per-network
 * scheduling with stored baselines, and the report text. The checker takes a fetch function, a
 * lookup function and a clock, so the first two tests run without network access. The result
 * helper builds a check result straight from a route context and lists of observations, so each
 * assessment case fits on one line.
 */
package name.dortalio.netmode.core.checks

import kotlin.test.*

class DnsLeakCheckTest {
    // Any URL not listed here fetches as null, as it would for an unreachable service.
    private val bodies = mapOf(
        "https://bash.ws/id" to "abc123def\n",
        "https://bash.ws/dnsleak/test/abc123def?json" to """[
            {"ip":"198.51.100.7","country":"de","asn":"AS3320 DTAG","type":"ip"},
            {"ip":"8.8.8.8","country":"us","asn":"AS15169 Google","type":"dns"},
            {"ip":"10.0.0.1","country":"","asn":"","type":"dns"},
            {"ip":"1 server found","type":"conclusion"}]""",
        "https://ipleak.net/json/" to """{"ip":"198.51.100.7","as_number":"3320","isp_name":"DTAG","country_code":"de"}""",
        "https://ipleak.net/json/9.9.9.9" to """{"ip":"9.9.9.9","as_number":"19281","isp_name":"Quad9","country_code":"CH"}""",
    )

    @Test
    fun checkCombinesObserversAndFlagsForeignResolver() {
        val lookups = java.util.Collections.synchronizedList(mutableListOf<String>())
        val akamai = mapOf("whoami.akamai.net" to listOf("9.9.9.9", "127.0.0.1"))
        // The fixed clock makes checkedAt 42, and the lookup records each queried name.
        val result = JvmDnsLeakChecker({ bodies[it] }, { lookups += it; akamai[it].orEmpty() }, { 42L }).check(DnsRouteContext("wifi", vpn = true))
        // The lookup names embed the id returned by the first fetch.
        assertTrue(lookups.containsAll(listOf("1.abc123def.bash.ws", "3.abc123def.bash.ws")))
        assertEquals(42L to exit, result.checkedAt to result.exit)
        assertEquals(listOf("bash.ws", "Akamai"), result.observations.map { it.source })
        // 8.8.8.8 had no ipleak body: the metadata lookup failed, bash.ws data stays.
        assertEquals(listOf(google, resolver("9.9.9.9", "CH", "AS19281 Quad9")), result.resolvers)
        // The private resolver from bash.ws and the loopback whoami answer are absent from
        // resolvers, and the only error is the failed metadata lookup.
        assertEquals(setOf("resolver metadata"), result.errors)
        // The resolvers' ASNs differ from the exit's, which gives OTHER_NETWORK.
        assertEquals(DnsAssessment(DnsRisk.POSSIBLE_LEAK, DnsReason.OTHER_NETWORK, result.resolvers), result.assessment)
    }

    @Test
    fun checkRecordsEverySilentSource() {
        // Every fetch is empty and every lookup throws, so all three sources are named, and with
        // nothing observed the reason is NO_RESOLVERS.
        val result = JvmDnsLeakChecker({ null }, { throw java.net.UnknownHostException(it) }).check(DnsRouteContext("cell", true))
        assertEquals(setOf("bash.ws", "Akamai", "ipleak.net") to DnsReason.NO_RESOLVERS, result.errors to result.assessment.reason)
    }

    @Test
    fun parseIpLeakAndPublicAddressRules() {
        // A private address yields null, and so does text that is not JSON.
        assertNull(JvmDnsLeakChecker.parseIpLeak("""{"ip":"192.168.1.1"}"""))
        assertNull(JvmDnsLeakChecker.parseIpLeak("not json"))
        // A non-numeric as_number leaves org null instead of failing the parse.
        assertEquals(SeenResolver("2001:db8::1", null, null), JvmDnsLeakChecker.parseIpLeak("""{"ip":"2001:db8::1","as_number":"x"}"""))
        // Shared-space, zero-prefix, multicast, unique-local, link-local and loopback addresses,
        // host names and short IPv4 forms are all rejected.
        listOf("100.64.0.1", "0.1.2.3", "224.0.0.1", "fd00::1", "fe80::1", "::1", "example.com", "1.2.3").forEach {
            assertTrue(!publicDnsAddress(it), it)
        }
    }

    private fun resolver(ip: String, country: String? = null, org: String? = null) = SeenResolver(ip, country, org)
    private val exit = resolver("198.51.100.7", "DE", "AS3320 DTAG")
    private val google = resolver("8.8.8.8", "US", "AS15169 Google")

    // Each list in observed becomes one observation named o, in order.
    private fun result(
        vpn: Boolean?,
        exit: SeenResolver?,
        vararg observed: List<SeenResolver>,
        vpnDns: List<String> = emptyList(),
        physicalDns: List<String> = emptyList(),
        baseline: List<SeenResolver> = emptyList(),
    ) = DnsCheckResult(0, DnsRouteContext("k", vpn, vpnDns, physicalDns, baseline), exit, observed.map { DnsObservation("o", it) })

    @Test
    fun assessAppliesRulesInOrder() {
        val sameAs = resolver("198.51.100.53", "DE", "AS3320 DTAG")
        fun reason(r: DnsCheckResult) = r.assessment.reason
        // Having no observations decides first, ahead of the VPN state.
        assertEquals(DnsReason.NO_RESOLVERS, reason(result(true, exit)))
        assertEquals(DnsReason.VPN_OFF, reason(result(false, exit, listOf(google))))
        assertEquals(DnsReason.VPN_UNKNOWN, reason(result(null, exit, listOf(google))))
        // Address normalisation: a mapped IPv4 matches the physical DNS entry.
        val physical = result(true, exit, listOf(resolver("::ffff:8.8.8.8")), physicalDns = listOf("8.8.8.8"))
        assertEquals(DnsAssessment(DnsRisk.POSSIBLE_LEAK, DnsReason.PHYSICAL_DNS, listOf(resolver("::ffff:8.8.8.8"))), physical.assessment)
        // Listed as both VPN and physical DNS counts as VPN DNS.
        assertEquals(DnsReason.INCOMPLETE, reason(result(true, exit, listOf(google), vpnDns = listOf("8.8.8.8"), physicalDns = listOf("8.8.8.8"))))
        // There is no exit, but the baseline shares ASN 15169 with the observed resolver.
        assertEquals(DnsReason.BASELINE_DNS, reason(result(true, null, listOf(google), baseline = listOf(resolver("8.8.4.4", org = "AS15169")))))
        // Without an exit or a baseline there is nothing to compare.
        assertEquals(DnsReason.INCOMPLETE, reason(result(true, null, listOf(google))))
        assertEquals(DnsReason.OTHER_NETWORK, reason(result(true, exit, listOf(google))))
        // With no org, only the country is compared: us against DE.
        assertEquals(DnsReason.OTHER_COUNTRY, reason(result(true, exit, listOf(resolver("8.8.8.8", "us")))))
        // Two observations that agree with the exit on country and ASN give NO_SIGN with an empty
        // resolver list.
        assertEquals(DnsAssessment(DnsRisk.NO_SIGN, DnsReason.MATCH), result(true, exit, listOf(sameAs), listOf(exit)).assessment)
        // One observation is not enough for NO_SIGN.
        assertEquals(DnsReason.INCOMPLETE, reason(result(true, exit, listOf(sameAs))))
        // The leading AS is dropped case-insensitively, along with the text after the number.
        assertEquals("13335", DnsLeakAnalysis.asn("as13335 Cloudflare"))
    }

    @Test
    fun sessionSchedulesAndKeepsBaselinePerPhysicalNetwork() {
        // begin returns the context to check with any stored baseline attached, or null when a
        // check must not start.
        val session = DnsCheckSession()
        val seen = listOf(google)
        fun plain(key: String) = DnsRouteContext(key, vpn = false)
        fun vpn(key: String, physical: String = key) = DnsRouteContext(key, true, physicalKey = physical)
        fun done(context: DnsRouteContext) = session.finish(DnsCheckResult(0, context, null, listOf(DnsObservation("o", seen))))
        assertNotNull(session.begin(plain("wifi"), now = 1_000))
        // force does not override a check that is already running.
        assertNull(session.begin(plain("wifi"), now = 2_000, force = true), "running")
        done(plain("wifi"))
        assertNull(session.begin(plain("wifi"), now = 2_000), "within ten minutes")
        // A VPN route over wifi gets the resolvers from wifi's plain check as its baseline, and
        // its own key is not throttled.
        assertEquals(seen, session.begin(vpn("vpn", "wifi"), now = 3_000)?.baseline)
        // finish(null) ends the run without storing anything.
        session.finish(null)
        // A now earlier than the last start may begin.
        assertNotNull(session.begin(vpn("vpn"), now = 2_000), "clock went backwards")
        session.finish(null)
        assertNotNull(session.begin(vpn("vpn"), now = 2_000 + DnsCheckSchedule.INTERVAL_MS))
        // Baseline keeps four networks, earliest dropped first.
        (1..5).forEach { session.finish(null); session.begin(plain("n$it"), now = 0); done(plain("n$it")) }
        assertEquals(emptyList(), session.begin(vpn("x", "wifi"), 0)?.baseline)
        session.finish(null)
        // n5 is the newest network, so its baseline survives.
        assertEquals(seen, session.begin(vpn("y", "n5"), 0)?.baseline)
    }

    @Test
    fun reportTextTitlesExplainsAndLists() {
        // The default text is Russian, and a null result gets the generic title.
        assertEquals("Автопроверка DNS", DnsReportText.title(null))
        val leak = DnsCheckResult(0, DnsRouteContext("k", true), exit, listOf(DnsObservation("bash.ws", listOf(google))), setOf("ipleak.net", "Akamai"))
        // Unavailable sources are listed alphabetically and not in the set's insertion order.
        assertEquals(
            """
            Possible DNS leak
            DNS and the VPN exit use different networks (ASN), even within one country.
            A separate DNS provider can be intentional: this warning does not prove VPN bypass.
            Sources: bash.ws
            Traffic exit: 198.51.100.7 · DE · AS3320 DTAG
            8.8.8.8 · US · AS15169 Google
            Unavailable: Akamai, ipleak.net
            """.trimIndent(),
            DnsReportText.details(leak, english = true),
        )
        // With no observations and VPN off, the Russian default reports too little data and shows
        // a dash for sources.
        val none = DnsReportText.details(DnsCheckResult(0, DnsRouteContext("k", false), null, emptyList()))
        assertEquals("DNS: недостаточно данных\nИсточники DNS не ответили. Повторите после восстановления связи.\nИсточники: —", none)
    }
}
