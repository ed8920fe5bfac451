/*
 * Enumerates category icons, each keyed by a string id, with a lookup by id.
 */
package name.dortalio.netmode.core.model

enum class CategoryIcon(val id: String) {
    GOV("gov"),
    SHOP("shop"),
    CHAT("chat"),
    LOCAL("local"),
    FOREIGN("foreign"),
    ;

    companion object {
        /**
         * Ids must match exactly, so an unknown, null or differently cased id gives null.
         */
        fun fromId(id: String?): CategoryIcon? = CategoryIcon.entries.firstOrNull { it.id == id }
    }
}
