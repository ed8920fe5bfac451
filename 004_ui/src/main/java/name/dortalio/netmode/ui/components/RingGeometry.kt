package name.dortalio.netmode.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.ui.mode.ModeVisuals

/**
 * Раскладка сегментов кольца по текущему режиму: углы, цвета и маркер текущего сегмента.
 *
 * Индекс текущего сегмента берётся из [ModeVisuals.ringIndex]. Сегменты до текущего
 * рисуются его собственным цветом с прозрачностью [PASSED_ALPHA], после него — цветом дорожки.
 */
object RingGeometry {

    /** Зазор между сегментами в градусах: 6° при шести сегментах, иначе 8°. */
    fun gapDeg(segments: Int): Float = if (segments == ModeVisuals.PRO_SEGMENTS) 6f else 8f

    /**
     * Диаметр диска внутри кольца: из диаметра вычитаются толщина дуги и зазоры с обеих
     * сторон. Если диск получается меньше 72 dp, внешний зазор уменьшается.
     */
    fun discDiameter(diameter: Dp, segments: Int): Dp {
        val t = thickness(diameter, segments)
        val edge = t + 2.dp + 6.dp // толщина дуги и оба зазора с одной стороны
        // Example: 96 dp with four segments gives thickness 10, and 96 − 36 = 60 dp is under 72,
        // so the result is 96 − 30 = 66 dp.
        val outsideOnEach = diameter - edge * 2
        return if (outsideOnEach < 72.dp) {
            // меньший внешний зазор для маленьких колец
            diameter - (t + 2.dp + 3.dp) * 2
        } else {
            outsideOnEach
        }
    }

    /** Непрозрачность сегментов, пройденных до текущего. */
    const val PASSED_ALPHA = 0.30f

    /**
     * Толщина кольца: фиксированная при шести сегментах, иначе ступенчато растёт
     * вместе с диаметром.
     */
    fun thickness(diameter: Dp, segments: Int): Dp {
        return if (segments == ModeVisuals.PRO_SEGMENTS) {
            8.dp
        } else when {
            diameter >= 96.dp -> 10.dp
            diameter >= 72.dp -> 8.dp
            diameter >= 56.dp -> 6.dp
            else -> 4.dp
        }
    }

    @Suppress(
        "CyclomaticComplexMethod",
        "ComplexMethod",
        "LongMethod",
        "NestedBlockDepth",
        "LongParameterList",
    )
    fun segments(
        mode: NetworkMode,
        profile: RegionProfile,
        segments: Int,
        dark: Boolean,
        line: Color,
        radiusPx: Float,
        strokePx: Float,
    ): List<RingSegment> {
        val expert = segments == ModeVisuals.PRO_SEGMENTS
        val current = ModeVisuals.ringIndex(mode, profile, segments)

        val gap = gapDeg(segments)
        val span = 360f / segments
        // угол, который занимает скруглённый конец мазка (радианы в градусы)
        val capAngle = if (radiusPx > 0f) strokePx / 2f / radiusPx * 57.295776f else 0f
        // Each slot loses the gap and a rounded cap at both ends. With radius 40 px and stroke 8
        // px the caps are about 5.73°, so six segments sweep 60 − 6 − 11.46 ≈ 42.5°. The 1° floor
        // keeps a visible arc.
        val sweep = (span - gap - 2 * capAngle).coerceAtLeast(1f)

        return (0 until segments).map { index ->
            val start = -90f + index * span + gap / 2f + capAngle
            val active = ownColor(index, profile, segments, expert, dark)
            val color = when {
                current == null -> line
                index == current -> active
                index < current -> active.copy(alpha = PASSED_ALPHA)
                else -> line
            }
            RingSegment(start, sweep, color, current != null && current == index)
        }
    }

    /**
     * Собственный цвет сегмента: при шести сегментах — цвет режима ступени [index],
     * иначе — первого режима простого состояния [index].
     */
    private fun ownColor(
        index: Int,
        profile: RegionProfile,
        segments: Int,
        expert: Boolean,
        dark: Boolean,
    ): Color {
        val mode = if (expert) {
            // Throws unless some mode has this ladder level, so levels 0 to 5 must exist.
            NetworkMode.entries.first { it.ladderLevel == index }
        } else {
            // Throws if index is past simpleStates or the state has no modes.
            val state = profile.simpleStates[index]
            state.modes.first()
        }
        return ModeVisuals.segmentColor(mode, profile, expert, dark) ?: Color.Transparent
    }
}
