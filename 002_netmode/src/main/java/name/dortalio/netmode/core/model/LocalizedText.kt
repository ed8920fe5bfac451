package name.dortalio.netmode.core.model

/**
 * Текст на нескольких языках.
 *
 * @property values карта `"ru" -> "…", "en" -> "…"`.
 */
data class LocalizedText(val values: Map<String, String>) {

    /**
     * Возвращает текст для [language]; если такого языка нет — английский,
     * затем текст без языка (`""`), затем первый доступный.
     * @param language код языка ("ru", "en", …).
     */
    fun resolve(language: String): String =
        values[language.lowercase()]
            ?: values["en"]
            ?: values[""]
            ?: values.values.first()

    /**
     * Instances built by of always hold both "ru" and "en", so resolve on them never reaches the
     * "" or first-value fallbacks.
     */
    companion object {
        /** Удобный конструктор из двух языков. */
        fun of(ru: String, en: String): LocalizedText = LocalizedText(mapOf("ru" to ru, "en" to en))
    }
}
