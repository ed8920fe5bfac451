package name.dortalio.netmode.core.model

/**
 * Kind of connection event.
 *
 * [id] is the stable string key; [fromId] is the inverse, null for an unrecognised key.
 */
enum class EventType(val id: String) {
    MODE("mode"),
    TRANSPORT("transport"),
    SIM("sim");

    /**
     * Matching is exact and case-sensitive; a null key always yields null. Changing an id stops
     * its old key from resolving.
     */
    companion object {
        /** The type for [id]; null for an unrecognised key. */
        fun fromId(id: String?): EventType? = entries.firstOrNull { it.id == id }
    }
}
