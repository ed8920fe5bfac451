/*
 * Pairs a running flag with an optional DNS check result.
 */
package name.dortalio.netmode.core.checks

data class DnsCheckState(
    val running: Boolean = false,
    val result: DnsCheckResult? = null,
)
