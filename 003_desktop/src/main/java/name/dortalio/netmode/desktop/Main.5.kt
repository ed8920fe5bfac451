package name.dortalio.netmode.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import name.dortalio.netmode.ui.theme.NetModeColors

// Draws the detail rows ten to a page, laid out in columns of five, with the
// page buttons beneath them.
@Composable private fun PagedDetails(rows: List<String>, colors: NetModeColors) {
  var page by remember { mutableIntStateOf(0) }
  // Rounds up, so 23 rows make 3 pages; an empty list still counts as one page.
  val pages = ((rows.size + 9) / 10).coerceAtLeast(1)
  // Clamped here rather than stored, so if rows shrink below the saved page, the last page shows
  // instead of nothing.
  val current = page.coerceIn(0, pages - 1)
  Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
    rows.drop(current * 10).take(10).chunked(5).forEach { group ->
      Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        group.forEach { Label(it, colors.text2, size = 14) }
      }
    }
  }
  PageButtons(current, pages, colors) { page = it }
}
