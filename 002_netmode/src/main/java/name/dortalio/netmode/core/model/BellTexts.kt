/*
 * Groups six localized texts: offer, confirm and fired messages, each in a lift and a return
 * variant.
 */
package name.dortalio.netmode.core.model

data class BellTexts(
    val offerLift: LocalizedText,
    val offerReturn: LocalizedText,
    val confirmLift: LocalizedText,
    val confirmReturn: LocalizedText,
    val firedLift: LocalizedText,
    val firedReturn: LocalizedText,
)
