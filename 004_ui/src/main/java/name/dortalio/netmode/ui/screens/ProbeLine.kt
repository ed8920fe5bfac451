/*
 * Holds one probe result as display text; timing may be null.
 */
package name.dortalio.netmode.ui.screens

data class ProbeLine(
    val title: String,
    val ok: Boolean,
    val outcome: String,
    val timing: String?,
)
