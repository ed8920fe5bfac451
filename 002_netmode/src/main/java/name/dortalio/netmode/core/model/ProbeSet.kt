package name.dortalio.netmode.core.model

/**
 * Уровень нагрузки текущей пробы — какой набор проб использован.
 */
enum class ProbeSet(val id: String) {
    /** MIN — минимальный набор. */
    MIN("min"),
    /** MID — средний набор. */
    MID("mid"),
    /** MAX — максимальный набор. */
    MAX("max");

    /**
     * `true`, если набор [other] целиком содержится в этом наборе. Иерархия
     * MIN ⊂ MID ⊂ MAX: MID включает MIN, MAX включает всё.
     */
    fun includes(other: ProbeSet): Boolean = other.ordinal <= this.ordinal

    /**
     * Exact, case-sensitive id match; null or unknown gives null. includes compares ordinals, so
     * MIN, MID, MAX must stay declared in this order.
     */
    companion object {
        /** Находит набор по идентификатору; null, если не найден. */
        fun fromId(id: String?): ProbeSet? = entries.firstOrNull { it.id == id }
    }
}
