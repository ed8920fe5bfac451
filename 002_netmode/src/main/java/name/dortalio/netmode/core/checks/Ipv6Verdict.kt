/*
 * Defines three IPv6 verdicts: WORKS, LOCAL_ONLY and ABSENT.
 */
package name.dortalio.netmode.core.checks

enum class Ipv6Verdict { WORKS, LOCAL_ONLY, ABSENT }
