package name.dortalio.netmode.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import name.dortalio.netmode.ui.theme.NetModeColors

// Draws the previous and next page buttons with a page label between them; nothing is shown for a single page.
@Composable
private fun PageButtons(
    page: Int,
    pages: Int,
    colors: NetModeColors,
    change: (Int) -> Unit,
) {
    if (pages > 1) {
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The flag is false on the first page, where page - 1 would be -1.
            Action("←", colors.surface2, colors.text, page > 0) { change(page - 1) }
            // page is zero-based, so the label adds one; page 0 of 3 reads "1 / 3".
            Label("${page + 1} / $pages", colors.text2, 14)
            // The flag is false on the last page, where page + 1 would equal pages.
            Action("→", colors.surface2, colors.text, page < pages - 1) { change(page + 1) }
        }
    }
}
