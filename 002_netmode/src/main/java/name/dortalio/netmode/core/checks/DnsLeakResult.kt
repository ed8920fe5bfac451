/*
 * Holds the exit resolver, the resolvers seen, and optional conclusion text.
 */
package name.dortalio.netmode.core.checks

data class DnsLeakResult(
    val exit: SeenResolver?,
    val resolvers: List<SeenResolver>,
    val conclusion: String?,
)
