package name.dortalio.netmode.core.region

import name.dortalio.netmode.core.model.LocalizedText

/** One region in the index. [file] is the profile file name; [mcc] lists its MCC codes. */
data class RegionEntry(
    val id: String,
    val file: String,
    val title: String,
    val mcc: List<String>,
    /** System-locale tags this profile covers. */
    val locales: List<String>,
    /** Localized titles; [title] is used when none resolves for the language. */
    val titleTexts: LocalizedText? = null,
    /** Region is still experimental; its display title gets a suffix. */
    val experimental: Boolean = false,
) {
    /** Title in the user's [language], with an "experimental" suffix when [experimental]. */
    fun displayTitle(language: String): String {
        val name = titleTexts?.resolve(language) ?: title
        // Only the exact tag "ru" gets the Russian suffix; "ru-RU" gets the English one.
        val tag = if (language == "ru") "экспериментальный" else "experimental"
        // For example, "Name · experimental".
        return if (experimental) "$name · $tag" else name
    }
}
