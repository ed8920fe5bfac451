package name.dortalio.netmode.ui.components

import androidx.compose.ui.graphics.Color

/** Один сектор кольца: начальный угол, длина дуги, цвет и признак текущего сегмента. */
data class RingSegment(
    val startDeg: Float,
    val sweepDeg: Float,
    val color: Color,
    val current: Boolean,
)
