/*
 * Holds two public endpoint URLs, plus a list of both, in order, for proxy comparison.
 */
package name.dortalio.netmode.core.checks

object PublicTechTargets {
    const val YANDEX_V4 = "https://ipv4-internet.yandex.net/api/v0/ip"
    const val CLOUDFLARE_TRACE = "https://www.cloudflare.com/cdn-cgi/trace"
    val proxyComparison = listOf(YANDEX_V4, CLOUDFLARE_TRACE)
}
