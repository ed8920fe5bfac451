/*
 * Tests the pure parsing and verdict helpers behind the network tech checks, feeding them literal
 * endpoint bodies and copies of one baseline TechReport. TechParsers turns raw response text into
 * ExternalIp, DnsLeakResult or a payload size, and returns null on bodies it cannot use.
 * TechVerdicts then reads a TechReport holding those parsed values and derives the exit country,
 * geo conflicts, and the IPv6, routing, captive and DNS verdicts. IpFamilyPath reports the first
 * failing step of a connection path, and no network is touched anywhere.
 */
package name.dortalio.netmode.core.checks

import name.dortalio.netmode.core.model.TransportState
import kotlin.test.*

class TechChecksTest {
    // Documentation-range address used as the exit IP in every fixture, so routing and
    // geo-conflict cases can match it or differ from it on purpose.
    private val ip = "198.51.100.7"
    // Baseline report that each case copies, setting only the fields under test so every other
    // field keeps its default.
    private val report = TechReport(0, 0, 0, TransportState.WIFI)
    // Exit resolver as the leak test reports it, in NL; geoConflict compares its IP and country
    // with foreignIp.
    private val exit = SeenResolver(ip, "NL", "AS1136 KPN")
    // Leak result with this exit, no extra resolvers and no conclusion; when a report holds it,
    // its exit country wins over foreignIp.
    private val leak = DnsLeakResult(exit, emptyList(), null)

    @Test
    fun parsersReadEndpointBodies() {
        // ipinfo upper-cases the country, so "de" becomes "DE", and keeps ip, city and org while
        // the region field is dropped.
        assertEquals(
            ExternalIp(ip, "DE", "Berlin", "AS3320 DTAG", GeoSource.IPINFO),
            TechParsers.ipinfo("""{"ip":"$ip","city":"Berlin","region":"B","country":"de","org":"AS3320 DTAG"}"""),
        )
        // Only ip is required and missing fields stay at their defaults; a blank ip or a non-JSON
        // body gives null.
        assertEquals(ExternalIp(ip, geoSource = GeoSource.IPINFO), TechParsers.ipinfo("""{"ip":"$ip"}"""))
        assertNull(TechParsers.ipinfo("""{"ip":" "}"""))
        assertNull(TechParsers.ipinfo("<html>"))
        // quotedIp trims whitespace and the surrounding quotes, and text that is not a quoted
        // address gives null.
        assertEquals("2001:db8::5", TechParsers.quotedIp(" \"2001:db8::5\"\n"))
        assertNull(TechParsers.quotedIp("forbidden"))
        // In this key=value body traceIp takes ip, upper-cases loc into the country and ignores
        // the other keys; without an ip line it returns null.
        val trace = "fl=12f1\nh=www.cloudflare.com\nip=$ip\nts=1.5\nloc=nl\nwarp=off\n"
        assertEquals(ExternalIp(ip, "NL", geoSource = GeoSource.CLOUDFLARE), TechParsers.traceIp(trace))
        assertNull(TechParsers.traceIp("h=x\n"))
        // bashWs sorts entries by type: the ip entry becomes the exit, and dns entries become
        // resolvers de-duplicated by IP with the first kept (US, not DE). A blank asn turns into
        // null, entries with a blank ip or an unknown type are dropped, and the conclusion entry's
        // ip becomes the verdict text.
        assertEquals(
            DnsLeakResult(exit, listOf(SeenResolver("8.8.8.8", "US", null)), "leaking"),
            TechParsers.bashWs(
                """[{"ip":"$ip","country":"nl","asn":"AS1136 KPN","type":"ip"},{"ip":"8.8.8.8","country":"us","asn":"","type":"dns"},
                {"ip":"8.8.8.8","country":"DE","type":"dns"},{"ip":"","type":"dns"},{"ip":"x","type":"?"},{"ip":"leaking","type":"conclusion"}]""",
            ),
        )
        // A single object instead of an array gives null.
        assertNull(TechParsers.bashWs("""{"ip":"1.1.1.1"}"""))
        // largestPassing picks the biggest size whose probe passed: 1472 beats 1400 and 1500
        // failed, and with no passing size the result is null.
        assertEquals(1472, TechParsers.largestPassing(mapOf(1400 to true, 1472 to true, 1500 to false)))
        assertNull(TechParsers.largestPassing(mapOf(1500 to false)))
    }

    @Test
    fun exitCountryAndGeoConflict() {
        // Foreign IP placed in DE, against the NL that the leak test reports for the same IP.
        val de = ExternalIp(ip, "DE")
        // exitCountry prefers the leak test's country. Without a leak result it falls back to
        // foreignIp and carries that value's geoSource, and with no country anywhere it is null.
        assertEquals("NL" to GeoSource.BASH_WS, TechVerdicts.exitCountry(report.copy(dnsLeak = leak, foreignIp = de)))
        assertEquals("DE" to GeoSource.IPINFO, TechVerdicts.exitCountry(report.copy(foreignIp = de)))
        assertEquals("DE" to GeoSource.CLOUDFLARE, TechVerdicts.exitCountry(report.copy(foreignIp = de.copy(geoSource = GeoSource.CLOUDFLARE))))
        assertNull(TechVerdicts.exitCountry(report.copy(foreignIp = ExternalIp(ip))))
        // A conflict records the IP, the leak country first, then the foreignIp country and its
        // source.
        assertEquals(GeoConflict(ip, "NL", "DE", GeoSource.IPINFO), TechVerdicts.geoConflict(report.copy(dnsLeak = leak, foreignIp = de)))
        // Same country in another case, another exit IP, or a missing country is no conflict.
        listOf(de.copy(country = "nl"), de.copy(ip = "203.0.113.1"), de.copy(country = null)).forEach {
            // The comparison ignores case, so "nl" equals "NL"; the IP must match and both
            // countries must be present.
            assertNull(TechVerdicts.geoConflict(report.copy(dnsLeak = leak, foreignIp = it)))
        }
        // Without a leak result there is nothing to compare against.
        assertNull(TechVerdicts.geoConflict(report.copy(foreignIp = de)))
    }

    @Test
    fun ipv6MtuRoutingCaptiveAndDnsVerdicts() {
        // An external v6 address gives WORKS, only local v6 addresses give LOCAL_ONLY, and neither
        // gives ABSENT.
        assertEquals(Ipv6Verdict.WORKS, TechVerdicts.ipv6(report.copy(externalIpv6 = "2001:db8::1")))
        assertEquals(Ipv6Verdict.LOCAL_ONLY, TechVerdicts.ipv6(report.copy(localIpv6 = listOf("fe80::1"))))
        assertEquals(Ipv6Verdict.ABSENT, TechVerdicts.ipv6(report))
        // globalIpv6 strips /prefix lengths and keeps only global v6. Link-local fe80 with its
        // zone, FEBF, unique-local fd12, loopback ::1 and the IPv4 entry are removed, and FEBF
        // shows that the match ignores case.
        assertEquals(
            listOf("2001:db8::1", "2a02::2"),
            TechVerdicts.globalIpv6(listOf("2001:db8::1/64", "fe80::1%wlan0", "FEBF::1", "fd12::3", "::1", "192.0.2.1/24", "2a02::2")),
        )
        // pathMtu adds the 28 bytes of IPv4 and ICMP headers to the largest passing payload: 1472
        // + 28 = 1500.
        assertEquals(1500, TechVerdicts.pathMtu(1472))
        // SPLIT when russianIp differs from foreignIp's address, SINGLE when they match, and
        // UNKNOWN when foreignIp is missing.
        assertEquals(RoutingVerdict.SPLIT, TechVerdicts.routing(report.copy(russianIp = "203.0.113.1", foreignIp = ExternalIp(ip))))
        assertEquals(RoutingVerdict.SINGLE, TechVerdicts.routing(report.copy(russianIp = ip, foreignIp = ExternalIp(ip))))
        assertEquals(RoutingVerdict.UNKNOWN, TechVerdicts.routing(report.copy(russianIp = ip)))
        // A 302 means a portal and 204 without a flag means none. A true flag overrides the 204,
        // and with no status the result is null even with a false flag.
        assertEquals(listOf(true, false, true, null), listOf(302 to null, 204 to null, 204 to true, null to false).map { (status, flag) ->
            TechVerdicts.captive(report.copy(captiveStatus = status, captiveFlag = flag))
        })
        // The legacy bash.ws result is assessed like a DNS check: a foreign ASN under VPN is a mismatch.
        val foreign = DnsLeakResult(exit, listOf(SeenResolver("8.8.8.8", "US", "AS15169 Google")), null)
        assertEquals(DnsVerdict.MISMATCH, TechVerdicts.dns(report.copy(transport = TransportState.VPN, dnsLeak = foreign)))
        // Outside VPN the same leak data gives UNKNOWN, as does a report with no DNS data at all.
        assertEquals(DnsVerdict.UNKNOWN, TechVerdicts.dns(report.copy(dnsLeak = foreign)))
        assertEquals(DnsVerdict.UNKNOWN, TechVerdicts.dns(report))
        // Both observers see resolvers with the exit's country and ASN, one of them at a different
        // IP.
        val agree = listOf(DnsObservation("a", listOf(exit)), DnsObservation("b", listOf(exit.copy(ip = "198.51.100.53"))))
        // When a dnsCheck is present it decides the verdict and the mismatching leak result is not
        // used.
        assertEquals(DnsVerdict.MATCH, TechVerdicts.dns(report.copy(dnsCheck = DnsCheckResult(0, DnsRouteContext("k", true), exit, agree), dnsLeak = foreign)))
    }

    @Test
    fun pathGapIsFirstBrokenStep() {
        // Path where every step succeeded, ending in status 200.
        val ok = IpFamilyPath(listOf("192.0.2.2"), listOf(ip), true, true, true, true, 200)
        assertEquals(PathGap.NONE, ok.firstGap)
        // A missing route is reported as ROUTE even with no resolved addresses.
        assertEquals(PathGap.ROUTE, ok.copy(resolvedAddresses = null, routeToTarget = false).firstGap)
        assertEquals(PathGap.TLS, ok.copy(tlsVerified = false).firstGap)
        // A step whose result is null, here tcpConnected, makes the gap UNKNOWN.
        assertEquals(PathGap.UNKNOWN, ok.copy(tcpConnected = null).firstGap)
    }
}
