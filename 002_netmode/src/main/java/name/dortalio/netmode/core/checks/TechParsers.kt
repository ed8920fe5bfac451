/*
 * Turns bodies from public IP and leak-test endpoints into ExternalIp, DnsLeakResult or plain
 * values, with no network work here. JSON parsers run inside runCatching, so a parse error yields
 * null instead of an exception. trace feeds traceIp.
 */
package name.dortalio.netmode.core.checks

import name.dortalio.netmode.core.json.JsonList
import name.dortalio.netmode.core.json.JsonMap

/**
 * Pure parsers for the bodies returned by public endpoints.
 */
object TechParsers {

    /**
     * Upper bound on the text quotedIp accepts as an address.
     */
    private const val MAX_IP_LENGTH = 45

    fun ipinfo(json: String): ExternalIp? = runCatching {
        val obj = JsonMap.parse(json)
        // runCatching is inline, so this return leaves ipinfo with null when ip is missing or
        // blank.
        val ip = obj.optString("ip").takeIf { it.isNotBlank() } ?: return null
        ExternalIp(
            ip = ip,
            country = obj.optString("country").takeIf { it.isNotBlank() }?.uppercase(),
            city = obj.optString("city").takeIf { it.isNotBlank() },
            org = obj.optString("org").takeIf { it.isNotBlank() },
            geoSource = GeoSource.IPINFO,
        )
    }.getOrNull()

    /** Reads a bare IP that may be wrapped in quotes. */
    fun quotedIp(body: String): String? {
        val ip = body.trim().removeSurrounding("\"").trim()
        // Only a dot or colon and the length cap are checked, so "error" gives null.
        return ip.takeIf { it.isNotEmpty() && ('.' in it || ':' in it) && it.length <= MAX_IP_LENGTH }
    }

    /** Parses a `key=value` per line trace body into a map. */
    fun trace(body: String): Map<String, String> = body.lineSequence()
        .mapNotNull { line -> line.split('=', limit = 2).takeIf { it.size == 2 } }
        .associate { it[0].trim() to it[1].trim() }

    fun traceIp(body: String): ExternalIp? {
        // trace drops lines without '=', splits only at the first '=', and keeps the last value of
        // a repeated key.
        val map = trace(body)
        val ip = map["ip"]?.takeIf { it.isNotBlank() } ?: return null
        // Country comes from loc, uppercased.
        return ExternalIp(
            ip = ip,
            country = map["loc"]?.uppercase(),
            geoSource = GeoSource.CLOUDFLARE,
        )
    }

    fun bashWs(json: String): DnsLeakResult? = runCatching {
        val arr = JsonList.parse(json)
        var exit: SeenResolver? = null
        var conclusion: String? = null
        val dns = mutableListOf<SeenResolver>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped.
            val item = arr.optJSONObject(i) ?: continue
            val seen = SeenResolver(
                ip = item.optString("ip"),
                country = item.optString("country").takeIf { it.isNotBlank() }?.uppercase(),
                org = item.optString("asn").takeIf { it.isNotBlank() },
            )
            // A later ip or conclusion entry overwrites an earlier one, and unknown types are
            // ignored.
            when (item.optString("type")) {
                "ip" -> exit = seen
                "dns" -> if (seen.ip.isNotBlank()) dns += seen
                "conclusion" -> conclusion = item.optString("ip").takeIf { it.isNotBlank() }
            }
        }
        // distinctBy keeps the first resolver seen for each IP.
        DnsLeakResult(exit = exit, resolvers = dns.distinctBy { it.ip }, conclusion = conclusion)
    }.getOrNull()

    /** Largest key whose check passed, or null if none did. */
    fun largestPassing(results: Map<Int, Boolean>): Int? =
        results.filterValues { it }.keys.maxOrNull()
}
