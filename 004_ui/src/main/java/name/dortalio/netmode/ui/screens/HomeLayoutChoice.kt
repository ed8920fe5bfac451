/*
 * Combines a HomeDensity, a Drops flag set and a scrolls flag into one value.
 */
package name.dortalio.netmode.ui.screens

data class HomeLayoutChoice(
    val density: HomeDensity,
    val drops: Drops,
    val scrolls: Boolean,
)
