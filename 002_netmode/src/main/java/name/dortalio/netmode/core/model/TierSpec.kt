package name.dortalio.netmode.core.model

/** A rung of the ladder and the probes it runs. */
data class TierSpec(
    val id: String,
    val mode: NetworkMode,
    val title: String,
    val description: String,
    /** Fraction of probes that must succeed for the tier to count as reached. */
    val minSuccessRatio: Double,
    val probes: List<ProbeSpec>,
)
