/*
 * Three-way comparison outcome, visible only within this module.
 */
package name.dortalio.netmode.core.checks

internal enum class DnsVerdict { MATCH, MISMATCH, UNKNOWN }
