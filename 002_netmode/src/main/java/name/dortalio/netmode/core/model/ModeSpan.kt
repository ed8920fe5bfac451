package name.dortalio.netmode.core.model

/**
 * Отрезок времени, проведённый в одном режиме.
 *
 * @property mode режим.
 * @property from момент начала, эпоха мс.
 * @property to момент конца (или "сейчас" для текущего отрезка), эпоха мс.
 */
data class ModeSpan(val mode: NetworkMode, val from: Long, val to: Long) {

    /** Длительность отрезка в мс. */
    val durationMs: Long get() = (to - from).coerceAtLeast(0L)
}
