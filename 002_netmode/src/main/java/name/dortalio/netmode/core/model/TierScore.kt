package name.dortalio.netmode.core.model

/**
 * Example: 3 of 4 gives ratio 0.75, passing at 0.7; total 0 never passes.
 */
public data class TierScore(
    val tierId: String,
    val mode: NetworkMode,
    val title: String,
    val passed: Int,
    val total: Int,
    val minSuccessRatio: Double,
) {
    /** Доля успешных проверок; 0 при отсутствии проверок. */
    public val ratio: Double get() = if (total == 0) 0.0 else passed.toDouble() / total

    /** Уровень считается проходимым, если проверки были и доля success >= порога. */
    public val passes: Boolean get() = total > 0 && ratio >= minSuccessRatio
}
