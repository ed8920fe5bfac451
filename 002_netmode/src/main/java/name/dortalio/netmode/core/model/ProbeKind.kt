package name.dortalio.netmode.core.model

/**
 * Вид пробы — какой протокол использовался.
 */
enum class ProbeKind(val id: String) {
    /** HTTPS-запрос. */
    HTTPS("https"),
    /** Проба generate_204. */
    GENERATE_204("generate_204"),
    /** DNS-запрос. */
    DNS("dns");

    /**
     * Exact, case-sensitive match on id; a null or unrecognised id gives null.
     */
    companion object {
        /** Находит вид пробы по идентификатору; null, если не найден. */
        fun fromId(id: String?): ProbeKind? = entries.firstOrNull { it.id == id }
    }
}
