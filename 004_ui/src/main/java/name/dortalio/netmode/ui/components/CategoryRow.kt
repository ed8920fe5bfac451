package name.dortalio.netmode.ui.components

import name.dortalio.netmode.core.classify.CategoryState
import name.dortalio.netmode.core.model.CategoryIcon

/**
 * UI model for a single category row: title, icon, state,
 * the answer text and an optional supporting line.
 */
data class CategoryRow(
    val id: String,
    val title: String,
    val icon: CategoryIcon?,
    val state: CategoryState,
    /** Answer text shown for the row. */
    val answer: String,
    /** Optional supporting line. */
    val subtitle: String? = null,
)
