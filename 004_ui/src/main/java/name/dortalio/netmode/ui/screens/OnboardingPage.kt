/*
 * Holds one onboarding page's strings; secondary and skip default to null, checks to empty,
 * showLegend to false.
 */
package name.dortalio.netmode.ui.screens

data class OnboardingPage(
    val title: String,
    val text: String,
    val primary: String,
    val secondary: String? = null,
    val skip: String? = null,
    val checks: List<String> = emptyList(),
    val showLegend: Boolean = false,
)
