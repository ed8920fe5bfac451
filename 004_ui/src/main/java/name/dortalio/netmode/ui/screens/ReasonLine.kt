/*
 * Pairs reason text with an ok flag; spoken falls back to text when omitted.
 */
package name.dortalio.netmode.ui.screens

data class ReasonLine(
    val text: String,
    val ok: Boolean,
    val spoken: String = text,
)
