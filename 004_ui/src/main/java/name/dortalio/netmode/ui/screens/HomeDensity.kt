/*
 * Declares three density levels: FULL, COMPACT and MINIMAL.
 */
package name.dortalio.netmode.ui.screens

enum class HomeDensity { FULL, COMPACT, MINIMAL }
