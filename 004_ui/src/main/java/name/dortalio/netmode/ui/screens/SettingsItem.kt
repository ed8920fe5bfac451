/*
 * Closed set of settings entries: a Toggle with its checked state and change callback, or a Link
 * with a click callback.
 */
package name.dortalio.netmode.ui.screens

/**
 * Sealed, so a when over it needs no else branch.
 */
sealed interface SettingsItem {
    val title: String
    val subtitle: String?

    data class Toggle(
        override val title: String,
        override val subtitle: String?,
        val checked: Boolean,
        val onChange: (Boolean) -> Unit,
    ) : SettingsItem

    data class Link(
        override val title: String,
        override val subtitle: String?,
        val onClick: () -> Unit,
    ) : SettingsItem
}
