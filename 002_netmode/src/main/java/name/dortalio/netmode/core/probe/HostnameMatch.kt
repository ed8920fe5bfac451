/*
 * Decides whether a certificate's subject alternative names cover a host. matches picks entries by
 * host form: IP literals are compared with iPAddress entries, and other hosts go through
 * matchesPattern against dNSName entries. The subject common name is never consulted.
 */
package name.dortalio.netmode.core.probe

import java.security.cert.X509Certificate
import java.util.Locale

internal object HostnameMatch {

    fun matches(host: String, certificate: X509Certificate): Boolean {
        // A parse error or a missing extension gives an empty list, so matches returns false.
        val names = runCatching { certificate.subjectAlternativeNames }.getOrNull().orEmpty()
        val literal = isIpLiteral(host)
        return names.any { entry ->
            val type = entry.getOrNull(0) as? Int ?: return@any false
            val value = entry.getOrNull(1) as? String ?: return@any false
            when (type) {
                SAN_DNS -> !literal && matchesPattern(host, value)
                SAN_IP -> literal && normalize(host) == normalize(value)
                else -> false
            }
        }
    }

    fun matchesPattern(host: String, pattern: String): Boolean {
        val target = normalize(host)
        val rule = normalize(pattern)
        if (target.isEmpty() || rule.isEmpty()) return false
        if (!rule.startsWith("*.")) return '*' !in rule && target == rule

        // A wildcard covers exactly one leftmost label and needs at least two labels after it.
        val suffix = rule.substring(1)
        val dotsAfterWildcard = suffix.count { it == '.' }
        // "*.example.com" gives suffix ".example.com" with two dots and passes; "*.com" has one
        // dot and is rejected.
        if (dotsAfterWildcard < 2 || '*' in suffix.substring(1)) return false
        if (!target.endsWith(suffix)) return false
        val head = target.substring(0, target.length - suffix.length)
        // Host "a.b.example.com" leaves head "a.b", which has a dot, so it does not match.
        return head.isNotEmpty() && '.' !in head
    }

    private fun normalize(value: String): String = value.trim().trimEnd('.').lowercase(Locale.ROOT)

    /**
     * Any colon marks IPv6; a string of only digits and dots counts as IPv4.
     */
    private fun isIpLiteral(host: String): Boolean =
        host.contains(':') || (host.isNotEmpty() && host.all { it.isDigit() || it == '.' })

    // Subject alternative name types: dNSName and iPAddress.
    private const val SAN_DNS = 2
    private const val SAN_IP = 7
}
