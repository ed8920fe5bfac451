/*
 * Renders an editable list of the user's personal sites, shown a few per page, with a field and
 * button for adding a site and a remove button on each row. Sites and check results are read from
 * the passed status. Edits go straight to the repository, so the list changes only when a new
 * status arrives. The only local state is the typed address and the requested page number.
 */
package name.dortalio.netmode.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import name.dortalio.netmode.ui.mode.HomeStates
import name.dortalio.netmode.ui.theme.NetModeColors

/**
 * Any language other than "ru" gets the English title.
 */
fun sitesTitle(language: String): String = if (language == "ru") "Мои сайты" else "My sites"

@Composable
internal fun PersonalSitesPanel(
    repository: DesktopStatusRepository,
    status: DesktopStatus,
    language: String,
    colors: NetModeColors,
    modifier: Modifier = Modifier,
) {
    var target by remember { mutableStateOf("") }
    // This page number can go stale after removals or a window resize, so only the clamped
    // currentPage below is used for display.
    var page by remember { mutableStateOf(0) }
    val sites = status.settings.personalSites
    BoxWithConstraints(modifier.fillMaxSize()) {
        // Short windows show fewer sites per page.
        val perPage = if (maxHeight < 400.dp) 2 else 3
        // This is ceiling division with a minimum of one page. For example, 4 sites at 3 per page
        // give (4+2)/3 = 2 pages. An empty list gives 0, which is raised to 1 so the coerceIn
        // range below stays 0..0 instead of throwing.
        val pages = ((sites.size + perPage - 1) / perPage).coerceAtLeast(1)
        val currentPage = page.coerceIn(0, pages - 1)
        // The add button is enabled only while normalizePersonalTarget accepts the current text.
        val validTarget = normalizePersonalTarget(target) != null
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Label(sitesTitle(language), colors.text, 19, bold = true)
            Label(if (language == "ru") "Сохраняются при обновлении. На режим сети не влияют." else "Saved across updates. Do not affect the network mode.", colors.text2, 14)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                BasicTextField(
                    value = target,
                    onValueChange = { target = it },
                    modifier = Modifier.weight(1f).background(colors.surface2).padding(12.dp).semantics { contentDescription = if (language == "ru") "Адрес сайта" else "Site address" },
                    textStyle = TextStyle(color = colors.text, fontSize = 16.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(colors.text),
                )
                Action(if (language == "ru") "Добавить сайт" else "Add site", colors.button, colors.onButton, enabled = validTarget) {
                    // The raw text is passed to the repository, and the field is cleared right
                    // after.
                    repository.addPersonalSite(target)
                    target = ""
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (sites.isEmpty()) Label(if (language == "ru") "Сайты пока не добавлены" else "No sites yet", colors.text2, 16)
                // This slices out the current page. With 2 per page, page index 1 shows the third
                // and fourth sites.
                sites.drop(currentPage * perPage).take(perPage).forEach { site ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Column(Modifier.weight(1f)) {
                            Label(site.title, colors.text, 16)
                            // The verdict can be null, or it may hold no result whose spec id
                            // matches this site. Either way, the line below falls back to the
                            // stored target.
                            val result = status.verdict?.personalResults?.firstOrNull { it.spec.id == site.id }
                            // A checked site shows the title of its outcome, "Reachable" included.
                            Label(result?.let { HomeStates.failureTitle(it.outcome, language) } ?: site.target, colors.text2, 13)
                        }
                        Box(Modifier.width(100.dp)) { Action(if (language == "ru") "Удалить" else "Remove", colors.surface2, colors.text, true) { repository.removePersonalSite(site.id) } }
                    }
                }
            }
            // Paging controls appear only when the sites don't fit on one page.
            if (pages > 1) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Both arrows step from the clamped currentPage, not the stored page. A stale
                    // out-of-range value therefore moves to a real neighbouring page.
                    Box(Modifier.weight(1f)) { Action("←", colors.surface2, colors.text, currentPage > 0) { page = currentPage - 1 } }
                    Label("${currentPage + 1} / $pages", colors.text2, 14)
                    Box(Modifier.weight(1f)) { Action("→", colors.surface2, colors.text, currentPage + 1 < pages) { page = currentPage + 1 } }
                }
            }
        }
    }
}
