/*
 * Possible outcomes for a category; CategoryDigest skips UNKNOWN entries when counting.
 */
package name.dortalio.netmode.core.classify

enum class CategoryState { WORKS, PARTIAL, DOWN, UNKNOWN }
