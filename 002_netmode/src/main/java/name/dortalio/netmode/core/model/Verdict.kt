package name.dortalio.netmode.core.model

/** The result of a full ladder pass. */
data class Verdict(
    val mode: NetworkMode,
    /** Profile the verdict was computed under. */
    val profileId: String,
    val tierId: String?,
    val transport: TransportState,
    /** When the measurement ran. */
    val checkedAt: Long,
    val durationMs: Long,
    val tierScores: List<TierScore>,
    val results: List<ProbeResult>,
    /** Set when the ladder fell inconsistently, so the verdict is suspect. */
    val ladderAnomaly: Boolean = false,
    /** Link participation context, rendered rather than laddered. */
    val link: LinkState = LinkState.UNKNOWN,
    /** SIM label of the bound transport, or null when there is none. */
    val simLabel: String? = null,
    /** Personal probes excluded from the ladder and shown as their own row set. */
    val personalIds: Set<String> = emptySet(),
    /** Raw connectivity / uplink-capacity facts. */
    val connection: ConnectionInfo? = null,
    /** What decides the reached reading. */
    val mechanism: FailureMechanism? = null,
    /** Observations outside mode reasoning, rendered as their own band and
     *  kept out of the ladder. */
    val standaloneIds: Set<String> = emptySet(),
) {
    /**
     * A probe listed in both personalIds and standaloneIds is kept out of the ladder but appears
     * in both personalResults and standaloneResults.
     */
    val ladderResults: List<ProbeResult>
        get() = results.filterNot { it.spec.id in personalIds || it.spec.id in standaloneIds }
    val standaloneResults: List<ProbeResult>
        get() = results.filter { it.spec.id in standaloneIds }
    val personalResults: List<ProbeResult>
        get() = results.filter { it.spec.id in personalIds }

    /**
     * Only ladder probes are counted, so personal and standalone outcomes never change these
     * numbers; when every result is excluded, both are zero.
     */
    val reachableCount: Int get() = ladderResults.count { it.outcome.isSuccess }
    val probeCount: Int get() = ladderResults.size
}
