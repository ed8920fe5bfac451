package name.dortalio.netmode.core.model

/**
 * Simplified state ids.
 */
enum class SimpleStateId(val id: String) {
    NONE("none"),
    RESTRICTED("restricted"),
    DOMESTIC("domestic"),
    OPEN("open");

    /**
     * Matching is exact and case-sensitive, so "Open" yields null.
     */
    companion object {
        /** Parse an id; null/unknown → null. */
        fun fromId(id: String?): SimpleStateId? = entries.firstOrNull { it.id == id }
    }
}
