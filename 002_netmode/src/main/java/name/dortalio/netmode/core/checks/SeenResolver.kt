/*
 * Holds one seen IP address with an optional country and organisation.
 */
package name.dortalio.netmode.core.checks

data class SeenResolver(val ip: String, val country: String?, val org: String?)
