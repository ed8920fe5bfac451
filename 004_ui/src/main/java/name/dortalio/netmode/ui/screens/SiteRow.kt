/*
 * One site's display row: title, CategoryState, answer text, and a detail that defaults to null.
 */
package name.dortalio.netmode.ui.screens

import name.dortalio.netmode.core.classify.CategoryState

data class SiteRow(
    val title: String,
    val state: CategoryState,
    val answer: String,
    val detail: String? = null,
)
