/*
 * Draws the Pro home screen from a HomeProState, picking a three-column wide layout or a single
 * scrolling column according to the desktop flag. Both layouts show the same pieces: a mode ring
 * beside a header, then tier bars, failure chips, a category list, a connection card and action
 * buttons. The header's title, colour ramp and badge come from ModeVisuals, computed from the
 * state's mode and profile. Data flows one way, from the caller's state into the components, and
 * user input comes back only through the onAction and onCategory callbacks.
 */
package name.dortalio.netmode.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import name.dortalio.netmode.ui.components.CategoryList
import name.dortalio.netmode.ui.components.CategoryRow
import name.dortalio.netmode.ui.components.ConnectionCard
import name.dortalio.netmode.ui.components.FailureChips
import name.dortalio.netmode.ui.components.ModeRing
import name.dortalio.netmode.ui.components.SecondaryButton
import name.dortalio.netmode.ui.components.StateHeader
import name.dortalio.netmode.ui.components.TierBars
import name.dortalio.netmode.ui.components.TitleSize
import name.dortalio.netmode.ui.mode.ModeVisuals
import name.dortalio.netmode.ui.theme.Dimens
import name.dortalio.netmode.ui.theme.NetModeColors

/**
 * Action buttons report their position in state.actions, not their label, so the caller must
 * handle indices in the same order as that list. onCategory defaults to null and is passed to
 * CategoryList unchanged.
 */
@Composable
fun HomePro(
    state: HomeProState,
    colors: NetModeColors,
    modifier: Modifier = Modifier,
    reduceMotion: Boolean = false,
    onAction: (Int) -> Unit = {},
    onCategory: ((CategoryRow) -> Unit)? = null,
    /** Широкий экран: шкала/категории рядом с результатом в трёх колонках. */
    desktop: Boolean = false,
) {
    // Десктоп: кольцо и заголовок в первой колонке, остальное — в соседних.
    if (desktop) {
        // Three columns with equal weight split the width left after two 24 dp gaps. Unlike the
        // column layout below, this Row does not scroll vertically.
        Row(
            modifier = modifier.fillMaxSize().padding(horizontal = Dimens.gutter, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Desktop uses a fixed 80 dp ring instead of Dimens.ringPro.
                    ModeRing(state.mode, state.profile, colors, state.language, diameter = 80.dp, pro = true,
                        checking = state.checking, reduceMotion = reduceMotion)
                    // weight(1f) lets the header take whatever row width the ring leaves.
                    StateHeader(
                        ModeVisuals.title(state.mode, state.profile, pro = true, language = state.language), colors,
                        ModeVisuals.ramp(state.mode, state.profile),
                        Modifier.weight(1f), TitleSize.DISPLAY_S,
                        badge = ModeVisuals.badge(state.mode, state.profile, state.language),
                        checkLine = state.checkLine,
                    )
                }
                Section(state.tiersTitle, colors) {
                    // The spoken text uses a slash here, so a tier titled Speed with 3 of 5 passed
                    // reads "Speed: 3/5".
                    TierBars(state.tiers, colors, { "${it.title}: ${it.passed}/${it.total}" })
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Section(state.categoriesTitle, colors) {
                    CategoryList(state.categories, colors, onClick = onCategory)
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Section(state.connectionTitle, colors) { ConnectionCard(state.connection, colors) }
                Section(state.failureTitle, colors) { FailureChips(state.failures, colors) }
                // FlowRow moves buttons to a new line when they no longer fit the column width,
                // with 8 dp between items both across and down.
                androidx.compose.foundation.layout.FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The index i is what onAction receives, so tapping the third label calls
                    // onAction(2).
                    state.actions.forEachIndexed { i, label -> SecondaryButton(label, colors, onClick = { onAction(i) }) }
                }
            }
        }
        // Returning here ends the desktop branch so the column layout below is not drawn as well.
        return
    }
    // The narrow layout stacks every section in one vertically scrolling column, so content taller
    // than the screen can still be reached.
    Column(
        modifier = modifier.fillMaxWidth().verticalScroll(rememberScrollState())
            .padding(horizontal = Dimens.gutter, vertical = Dimens.gap),
        verticalArrangement = Arrangement.spacedBy(Dimens.sectionGap),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.gutter)) {
            ModeRing(state.mode, state.profile, colors, state.language, diameter = Dimens.ringPro, pro = true,
                checking = state.checking, reduceMotion = reduceMotion)
            StateHeader(
                ModeVisuals.title(state.mode, state.profile, pro = true, language = state.language), colors,
                ModeVisuals.ramp(state.mode, state.profile), Modifier.weight(1f),
                TitleSize.DISPLAY_S, badge = ModeVisuals.badge(state.mode, state.profile, state.language),
                checkLine = state.checkLine,
            )
        }

        // Шкала уровней в Pro показана сразу.
        Section(state.tiersTitle, colors) {
            // In this layout the same tier reads "Speed: 3 из 5".
            TierBars(
                state.tiers, colors,
                spoken = { "${it.title}: ${it.passed} из ${it.total}" },
            )
        }

        // Here failures come right after the tiers and before categories and connection, while the
        // desktop layout places them in the third column.
        Section(state.failureTitle, colors) { FailureChips(state.failures, colors) }

        Section(state.categoriesTitle, colors) {
            CategoryList(state.categories, colors, onClick = onCategory)
        }

        // Подключение в Pro показано сразу.
        Section(state.connectionTitle, colors) { ConnectionCard(state.connection, colors) }

        androidx.compose.foundation.layout.FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Same index rule as the desktop buttons: each label's position in state.actions is
            // the value passed to onAction.
            state.actions.forEachIndexed { i, label -> SecondaryButton(label, colors, onClick = { onAction(i) }) }
        }
    }
}
