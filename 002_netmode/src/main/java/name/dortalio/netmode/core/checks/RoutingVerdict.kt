/*
 * Declares a routing verdict that is single, split or unknown.
 */
package name.dortalio.netmode.core.checks

enum class RoutingVerdict { SINGLE, SPLIT, UNKNOWN }
