package name.dortalio.netmode.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import name.dortalio.netmode.ui.components.CategoryList
import name.dortalio.netmode.ui.components.CategoryRow
import name.dortalio.netmode.ui.components.CategoryStrip
import name.dortalio.netmode.ui.components.ModeRing
import name.dortalio.netmode.ui.components.StateBadge
import name.dortalio.netmode.ui.components.StateHeader
import name.dortalio.netmode.ui.components.TitleSize
import name.dortalio.netmode.ui.mode.CategoryRows
import name.dortalio.netmode.ui.mode.ModeVisuals
import name.dortalio.netmode.ui.theme.Dimens
import name.dortalio.netmode.ui.theme.NetModeColors
import name.dortalio.netmode.ui.theme.TypeScale

/**
 * The adaptive Home. SubcomposeLayout hands the layout its measured ceiling; it walks the
 * levels — Full → Compact → Minimal → Minimal+drops, then scrolls — choosing the richest that
 * fits, measuring each level via [subcompose]. The chosen level is centred vertically in the
 * surface, and the choice is reported through [onChoice].
 */
@Composable
fun HomeSimple(
    state: HomeSimpleState,
    colors: NetModeColors,
    modifier: Modifier = Modifier,
    reduceMotion: Boolean = false,
    wide: Boolean = false,
    onChoice: (HomeLayoutChoice) -> Unit = {},
    onCategory: ((CategoryRow) -> Unit)? = null,
) {
    val density = LocalDensity.current
    val fontScale = density.fontScale
    SubcomposeLayout(modifier) { constraints ->
        val width = constraints.maxWidth
        val maxHeight = constraints.maxHeight
        // Only the width is bounded here. Probes report their full height instead of being clipped
        // to the surface.
        val measureConstraints = Constraints(maxWidth = width)
        // Bottom gutter kept free beneath the content.
        val inset = 8.dp.roundToPx()
        // A fit must leave the gutter free. For example, an 800px surface at density 2.0 gives an
        // inset of 16px and a budget of 784px.
        val budget = maxHeight - inset
        // Phone = narrower than 600dp; on a phone at scale ≥ 1.5 Full and Compact are skipped and
        // Minimal is probed directly. Wide surfaces are exempt.
        val isPhone = !wide && width < 600.dp.roundToPx()

        val densities = buildList {
            // At exactly 1.5 on a phone only Minimal is probed.
            if (!(fontScale >= 1.5f && isPhone)) {
                add(HomeDensity.FULL)
                add(HomeDensity.COMPACT)
            }
            add(HomeDensity.MINIMAL) // always probed — the floor before scrolling
        }
        var choice: HomeLayoutChoice? = null
        for (level in densities) {
            // Each probe needs its own slot key, because SubcomposeLayout rejects a slot id used
            // twice in one measure pass.
            val h = subcompose("probe-$level") {
                Level(state, colors, level, Drops(), reduceMotion)
            }.maxOf { it.measure(measureConstraints).height }
            // A height equal to the budget counts as fitting.
            if (h <= budget) {
                choice = HomeLayoutChoice(level, Drops(), scrolls = false)
                break
            }
        }
        if (choice == null) {
            // Minimal doesn't fit either: try the successive drop stages given by Drops.next().
            var drops: Drops? = Drops().next()
            while (drops != null) {
                // The val copy gives the lambda a non-null value, since a var captured in a lambda
                // cannot be smart-cast.
                val d = drops
                val h = subcompose("probe-min-$d") {
                    Level(state, colors, HomeDensity.MINIMAL, d, reduceMotion)
                }.maxOf { it.measure(measureConstraints).height }
                if (h <= budget) {
                    choice = HomeLayoutChoice(HomeDensity.MINIMAL, d, scrolls = false)
                    break
                }
                drops = d.next()
            }
        }
        // Last resort: everything droppable dropped, scrolled.
        val final = choice ?: HomeLayoutChoice(HomeDensity.MINIMAL, Drops(true, true, true, true), scrolls = true)
        // This runs inside measurement, so it fires on every measure pass, possibly with the same
        // choice again.
        onChoice(final)

        // This measure is bounded by maxHeight, which verticalScroll requires; an infinite maximum
        // height would make the scrolling variant throw.
        val placeable = subcompose("content") {
            // Only the final content receives onCategory; the probes are measured without click
            // handling.
            Level(
                state, colors, final.density, final.drops, reduceMotion,
                modifier = if (final.scrolls) Modifier.verticalScroll(rememberScrollState()) else Modifier,
                onCategory = onCategory,
            )
        }.first().measure(Constraints(maxWidth = width, maxHeight = maxHeight))
        layout(width, maxHeight) {
            // Centred when it fits; content as tall as the surface sits at the top.
            placeable.place(0, ((maxHeight - placeable.height) / 2).coerceAtLeast(0))
        }
    }
}

@Composable
private fun Level(
    state: HomeSimpleState,
    colors: NetModeColors,
    level: HomeDensity,
    drops: Drops,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
    onCategory: ((CategoryRow) -> Unit)? = null,
) {
    val mode = state.mode
    val profile = state.profile
    val ramp = ModeVisuals.ramp(mode, profile)
    // The badge is computed once and shared: Full and Compact show it in the header, Minimal in
    // its second row.
    val badge = ModeVisuals.badge(mode, profile, state.language).takeUnless { drops.badge }
    val checkLine = state.checkLine.takeUnless { drops.checkLine }
    // The pinned personal section is split off; levels other than Full list it on its own.
    val personal = state.categories.filter { it.id == CategoryRows.PERSONAL_ID }
    val listed = state.categories.filterNot { it.id == CategoryRows.PERSONAL_ID }

    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = Dimens.gutter),
        verticalArrangement = Arrangement.spacedBy(Dimens.sectionGap),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (level) {
            // ring → header with explanation → section title and the full category list.
            HomeDensity.FULL -> {
                ModeRing(mode, profile, colors, state.language, diameter = Dimens.ringFull,
                    checking = state.checking, reduceMotion = reduceMotion)
                StateHeader(ModeVisuals.title(mode, profile, false, state.language), colors, ramp,
                    size = TitleSize.DISPLAY, badge = badge, explanation = ModeVisuals.explanation(mode, profile, state.language),
                    checkLine = checkLine)
                // Full tests and lists state.categories including the personal section, which is
                // why the trailing list skips Full.
                if (state.categories.isNotEmpty()) {
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Dimens.gap),
                        horizontalAlignment = Alignment.Start) {
                        SectionTitle(state.sectionTitle, colors)
                        CategoryList(state.categories, colors, onClick = onCategory)
                    }
                }
            }
            // ring+title one row; explanation dropped; then the check line, the category strip and
            // the down summary, each droppable.
            HomeDensity.COMPACT -> {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Dimens.gutter),
                    verticalAlignment = Alignment.CenterVertically) {
                    ModeRing(mode, profile, colors, state.language, diameter = Dimens.ringCompact,
                        checking = state.checking, reduceMotion = reduceMotion)
                    StateHeader(ModeVisuals.title(mode, profile, false, state.language), colors, ramp,
                        Modifier.weight(1f), TitleSize.DISPLAY_S, badge, null, null, false)
                }
                // The down summary appears only at Compact and is dropped by drops.summary.
                val downSummary = state.downSummary.takeUnless { drops.summary }
                if (checkLine != null) Caption(checkLine, colors)
                if (!drops.strip) CategoryStrip(listed, colors)
                if (downSummary != null) Caption(downSummary, colors)
            }
            // ring+short-title one row; explanation dropped; badge and short check line share a
            // second row; then the 36dp category strip.
            HomeDensity.MINIMAL -> {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Dimens.gutter),
                    verticalAlignment = Alignment.CenterVertically) {
                    ModeRing(mode, profile, colors, state.language, diameter = Dimens.ringMinimal,
                        checking = state.checking, reduceMotion = reduceMotion)
                    StateHeader(ModeVisuals.shortTitle(mode, profile, state.language), colors, ramp,
                        Modifier.weight(1f), TitleSize.DISPLAY_XS, null, null, null, false)
                }
                val shortCheckLine = state.checkLineShort.takeUnless { drops.checkLine }
                // The row is emitted only when it has content, so an empty row never adds an extra
                // sectionGap.
                if (badge != null || shortCheckLine != null) {
                    Row(Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(Dimens.gap),
                        verticalAlignment = Alignment.CenterVertically) {
                        if (badge != null) StateBadge(badge, ramp, colors.dark)
                        if (shortCheckLine != null) Caption(shortCheckLine, colors)
                    }
                }
                if (!drops.strip) {
                    CategoryStrip(listed, colors, tile = 36.dp)
                }
            }
        }
        // Full already lists every category; the other levels show the personal section here.
        if (level != HomeDensity.FULL && personal.isNotEmpty()) {
            CategoryList(personal, colors, onClick = onCategory)
        }
    }
}

/** A titled section: the heading, then its content (which brings its own card). */
@Composable
internal fun Section(title: String, colors: NetModeColors, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.gap)) {
        SectionTitle(title, colors)
        content()
    }
}

/** Section heading above the category list. */
@Composable
private fun SectionTitle(
    text: String,
    colors: NetModeColors,
) {
    BasicText(
        text = text,
        modifier = Modifier
            .padding(start = 4.dp) // optical start indent
            .semantics { heading() },
        style = TextStyle(
            color = colors.text2,
            fontSize = TypeScale.caption.first,
            fontWeight = FontWeight.Medium,
            lineHeight = TypeScale.caption.second,
        ),
    )
}

@Composable
private fun Caption(
    text: String,
    colors: NetModeColors,
) {
    BasicText(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        style = TextStyle(
            color = colors.text2,
            fontSize = TypeScale.caption.first,
            lineHeight = TypeScale.caption.second,
        ),
    )
}
