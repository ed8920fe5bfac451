/*
 * Defines seven constant problem kinds, with no fields or behaviour.
 */
package name.dortalio.netmode.core.classify

enum class ProblemKind { FAILED, NEVER_CHECKED, OFFLINE, CAPTIVE, UNKNOWN, NONE, TIERS }
