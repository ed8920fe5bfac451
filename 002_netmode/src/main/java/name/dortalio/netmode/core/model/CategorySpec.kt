/*
 * Describes a category by id and title, with an optional short title and icon.
 */
package name.dortalio.netmode.core.model

data class CategorySpec(
    val id: String,
    val title: String,
    val shortTitle: String? = null,
    val icon: CategoryIcon? = null,
)
