/*
 * Records the resolvers seen through one named source during a check.
 */
package name.dortalio.netmode.core.checks

data class DnsObservation(
    val source: String,
    val resolvers: List<SeenResolver>,
)
