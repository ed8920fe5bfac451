package name.dortalio.netmode.core.model

/**
 * The distinct failure mechanisms.
 *
 * [id] is the stable string key; [fromId] is the inverse, null for an unrecognised key.
 */
enum class FailureMechanism(val id: String) {
    DEAD_TUNNEL("dead_tunnel"),
    OPERATOR_STUB("operator_stub");

    /**
     * Matching is exact and case-sensitive; a null or differently cased key yields null rather
     * than throwing.
     */
    companion object {
        /** The mechanism for [id]; null for an unrecognised key. */
        fun fromId(id: String?): FailureMechanism? = entries.firstOrNull { it.id == id }
    }
}
