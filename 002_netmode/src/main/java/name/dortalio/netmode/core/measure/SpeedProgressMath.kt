/*
 * Turns a plan's latency probe count and planned byte total into one progress value from 0 to 1,
 * weighting latency at 0.2 and transfer at 0.8.
 */
package name.dortalio.netmode.core.measure

internal object SpeedProgressMath {

    const val LATENCY_WEIGHT = 0.2

    fun fraction(plan: SpeedPlan, latencyDone: Double, bytesDone: Long): Double {
        val latencyTotal = plan.latency.size
        val latencyFraction = if (latencyTotal == 0) 1.0 else (latencyDone / latencyTotal).coerceIn(0.0, 1.0)
        val plannedBytes = plan.plannedBytes
        val transferFraction = if (plannedBytes <= 0L) {
            1.0
        } else {
            (bytesDone.toDouble() / plannedBytes).coerceIn(0.0, 1.0)
        }
        // A stage with nothing planned gets weight 0, so with no latency probes and 400 of 800
        // bytes done the result is 0.4/0.8 = 0.5.
        val latencyWeight = if (latencyTotal == 0) 0.0 else LATENCY_WEIGHT
        val transferWeight = if (plannedBytes <= 0L) 0.0 else 0.8
        val weightSum = latencyWeight + transferWeight
        if (weightSum == 0.0) return 1.0
        return ((latencyFraction * latencyWeight + transferFraction * transferWeight) / weightSum)
            .coerceIn(0.0, 1.0)
    }
}
