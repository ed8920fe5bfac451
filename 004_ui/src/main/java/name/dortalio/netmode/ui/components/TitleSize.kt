package name.dortalio.netmode.ui.components

import name.dortalio.netmode.ui.theme.TypeScale

/**
 * Title-size ladder, each step taking its text units from [TypeScale].
 */
enum class TitleSize(val size: Pair<androidx.compose.ui.unit.TextUnit, androidx.compose.ui.unit.TextUnit>) {
    /**
     * Steps differ only in which TypeScale pair they carry.
     */
    DISPLAY(TypeScale.display), DISPLAY_S(TypeScale.displayS), DISPLAY_XS(TypeScale.displayXS),
}
