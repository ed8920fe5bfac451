package name.dortalio.netmode.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.dismiss
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import name.dortalio.netmode.ui.theme.Dimens
import name.dortalio.netmode.ui.theme.NetModeColors
import name.dortalio.netmode.ui.theme.TypeScale

/**
 * The bottom sheet: a bottom-pinned container, at most 90% of the available height, above a scrim.
 * Tapping the scrim dismisses.
 */
@Composable
fun BottomSheet(
    title: String?,
    colors: NetModeColors,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    BoxWithConstraints(modifier.fillMaxSize()) {
        // The cap follows the incoming constraints. For example, 800dp available gives a 720dp
        // sheet. Under unbounded height, maxHeight is infinite and the cap has no effect.
        val maxSheetHeight = maxHeight * 0.9f
        // Scrim: full-screen dim backdrop, tap-to-dismiss.
        Box(
            Modifier.fillMaxSize()
                .background(colors.scrim)
                .clickable(interactionSource = MutableInteractionSource(), indication = null, onClick = onDismiss),
        )
        // Sheet: bottom-pinned, capped width on wide screens.
        Column(
            Modifier.align(Alignment.BottomCenter)
                .widthIn(max = 640.dp)
                .fillMaxWidth()
                .heightIn(max = maxSheetHeight)
                .background(colors.surface, RoundedCornerShape(topStart = Dimens.rSheet, topEnd = Dimens.rSheet))
                // Consume taps on the sheet so they don't fall through to the scrim.
                .clickable(interactionSource = MutableInteractionSource(), indication = null) {}
                .semantics {
                    // Announce the sheet and expose a dismiss action.
                    if (title != null) paneTitle = title
                    // Returning true reports the dismiss action as handled to accessibility
                    // services.
                    dismiss { onDismiss(); true }
                },
        ) {
            // Drag handle (visual only).
            Box(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 8.dp), contentAlignment = Alignment.Center) {
                Box(Modifier.size(width = 32.dp, height = 4.dp).background(colors.line, RoundedCornerShape(2.dp)))
            }
            // Only this inner column scrolls, so the handle stays fixed when content is taller
            // than the capped sheet.
            Column(
                Modifier.fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(start = Dimens.gutter, end = Dimens.gutter, bottom = Dimens.gutter),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The title is exposed twice, as the pane title for announcement and as a heading
                // for navigation inside the sheet.
                if (title != null) {
                    BasicText(
                        title,
                        modifier = Modifier.semantics { heading() },
                        style = TextStyle(
                            color = colors.text,
                            fontSize = TypeScale.title.first,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = TypeScale.title.second,
                        ),
                    )
                }
                // Caller content goes into the scrolling column and gets its 12dp spacing and
                // gutter padding.
                content()
            }
        }
    }
}

// --- Snackbar (filled; live region so screen readers speak messages) ---
// How long a shown snackbar stays before it is dismissed.
const val SNACKBAR_MS = 4000L

/**
 * Holds no timer of its own. How long it stays on screen is up to SnackbarHost.
 */
@Composable
fun Snackbar(text: String, colors: NetModeColors, modifier: Modifier = Modifier) {
    Box(
        modifier.widthIn(max = 560.dp).fillMaxWidth()
            .padding(horizontal = Dimens.gutter)
            .background(colors.surface2, RoundedCornerShape(Dimens.rRow))
            .semantics {
                // Announce arrivals to TalkBack.
                liveRegion = LiveRegionMode.Polite
            }
            .padding(horizontal = Dimens.cardPad, vertical = 14.dp),
    ) {
        // No line limit is set, so long messages wrap rather than truncate.
        BasicText(
            text,
            style = TextStyle(
                color = colors.text,
                fontSize = TypeScale.body.first,
                lineHeight = TypeScale.body.second,
            ),
        )
    }
}

/**
 * Shows at most one message, the text in `first` of the current pair.
 */
@Composable
fun SnackbarHost(state: SnackbarState, colors: NetModeColors, modifier: Modifier = Modifier) {
    // Returning here removes the effect from composition while nothing is shown, so no timer runs
    // for an empty slot.
    val msg = state.shown ?: return
    // Keyed on the message id in `second`. After SNACKBAR_MS the slot is cleared only if it
    // still holds this message; a new message restarts the wait for itself.
    LaunchedEffect(msg.second) {
        // The delay is cancelled whenever this effect leaves composition or its key changes, so a
        // replaced message never dismisses its successor through this branch.
        delay(SNACKBAR_MS)
        if (state.shown?.second == msg.second) state.dismiss()
    }
    Snackbar(msg.first, colors, modifier)
}
