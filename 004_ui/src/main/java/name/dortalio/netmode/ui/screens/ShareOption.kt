/*
 * Describes one share choice: title, subtitle and a Compose vector icon.
 */
package name.dortalio.netmode.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class ShareOption(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
)
