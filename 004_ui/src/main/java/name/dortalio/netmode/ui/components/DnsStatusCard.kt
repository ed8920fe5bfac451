/*
 * Renders a DNS check card in Compose from a DnsCheckState, using English text for any language
 * except "ru". A remembered expanded flag switches between a one-row compact header and the full
 * layout with explanation and source line. Once a result exists, the flag also reveals a
 * scrollable details block. The Check button only calls the caller's onCheck and is disabled while
 * a check runs, so the card itself never starts checks or stores results.
 */
package name.dortalio.netmode.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import name.dortalio.netmode.core.checks.DnsCheckState
import name.dortalio.netmode.core.checks.DnsReportText
import name.dortalio.netmode.ui.theme.Dimens
import name.dortalio.netmode.ui.theme.NetModeColors
import name.dortalio.netmode.ui.theme.TypeScale

/**
 * The compact flag only shapes the collapsed view. With compact false the full layout always
 * shows, and expanded only controls the details block.
 */
@Composable
fun DnsStatusCard(
    state: DnsCheckState,
    language: String,
    colors: NetModeColors,
    compact: Boolean = false,
    onCheck: () -> Unit,
) {
    // Any code other than "ru" falls back to English, so "de" gives English text.
    val en = language != "ru"
    // Starts collapsed. It is kept with remember, not rememberSaveable, so it does not survive a
    // configuration change.
    var expanded by remember { mutableStateOf(false) }
    val result = state.result
    // While a check runs, the title ignores the result. The explanation and details below still
    // read state.result, so an earlier result can stay visible under the title.
    val title = if (state.running) {
        if (en) "Checking DNS…" else "Проверяем DNS…"
    } else {
        DnsReportText.title(result, en)
    }
    // The first padding sits outside whatever card(colors) draws and the second sits inside it, so
    // swapping them changes margin versus inner spacing.
    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).card(colors).padding(12.dp).let { cardModifier ->
        Column(modifier = cardModifier) {
            // In this collapsed row a tap only sets expanded to true. Collapsing again is done
            // from the full layout's toggles.
            if (compact && !expanded) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The polite live region lets accessibility services announce title changes,
                    // for example "Checking DNS…" giving way to the result title.
                    BasicText(
                        text = title + if (en) " · Details" else " · Подробнее",
                        modifier = Modifier
                            .weight(1f)
                            .clickable { expanded = true }
                            .semantics { liveRegion = LiveRegionMode.Polite },
                        style = TextStyle(color = colors.text, fontSize = TypeScale.body.first, fontWeight = FontWeight.Bold),
                    )
                    // The minimum height keeps the touch target at Dimens.touch. Because clickable
                    // comes before padding, the padded area is tappable too.
                    BasicText(
                        text = if (en) "Check" else "Проверить",
                        modifier = Modifier
                            .heightIn(min = Dimens.touch)
                            .clickable(enabled = !state.running, role = Role.Button, onClick = onCheck)
                            .padding(start = 12.dp, top = 14.dp, bottom = 14.dp),
                        style = TextStyle(color = colors.focus, fontSize = TypeScale.body.first),
                    )
                }
            } else {
                BasicText(
                    text = title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { expanded = !expanded }
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    style = TextStyle(color = colors.text, fontSize = TypeScale.body.first, fontWeight = FontWeight.Bold),
                )
                BasicText(
                    text = DnsReportText.explanation(result, en),
                    modifier = Modifier.clickable { expanded = !expanded },
                    style = TextStyle(color = colors.text2, fontSize = TypeScale.caption.first, lineHeight = TypeScale.caption.second),
                )
                // Sources are joined with the default ", " separator, so "A" and "B" become "A,
                // B". A null result, an empty list or all-blank sources falls back to the fixed
                // label.
                val src = result?.observations
                val srcLine = src?.joinToString { it.source }.orEmpty()
                    .ifBlank { "bash.ws + Akamai" }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    BasicText(
                        text = (if (en) "Auto · " else "Авто · ") + srcLine +
                            (if (en) " · Details" else " · Подробнее"), modifier = Modifier
                            .weight(1f)
                            .clickable { expanded = !expanded }
                            .padding(top = 4.dp),
                        style = TextStyle(color = colors.focus, fontSize = TypeScale.caption.first),
                    )
                    BasicText(
                        text = if (en) "Check" else "Проверить",
                        modifier = Modifier
                            .heightIn(min = Dimens.touch)
                            .clickable(enabled = !state.running, role = Role.Button, onClick = onCheck)
                            .padding(start = 12.dp, top = 14.dp, bottom = 14.dp),
                        style = TextStyle(color = colors.focus, fontSize = TypeScale.body.first),
                    )
                }
            }
            // Expanding with no result flips the flag but shows nothing extra.
            if (expanded && result != null) {
                // The height is capped at 160dp with its own scroll, so long reports scroll
                // instead of growing the card. The scroll position resets when this block leaves
                // composition.
                BasicText(
                    text = DnsReportText.details(result, en),
                    modifier = Modifier
                        .heightIn(max = 160.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(top = 8.dp),
                    style = TextStyle(color = colors.text2, fontSize = TypeScale.caption.first, lineHeight = TypeScale.caption.second),
                )
            }
        }
    }
}
