package name.dortalio.netmode.core.measure

/**
 * Прогресс замера для UI: активный этап, подпись, текущее значение, доля в пределах
 * этапа (0..1) и накопленный трафик.
 */
data class SpeedProgress(
    val stage: SpeedStage,
    val title: String?,
    val value: Double?,
    val fraction: Double,
    /** Накопленный трафик теста. */
    val bytesUsed: Long,
)
