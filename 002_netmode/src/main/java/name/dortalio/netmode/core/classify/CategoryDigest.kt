/*
 * Summarises category statuses into counts and title lists, counting only categories whose state
 * is known and whose total is positive.
 */
package name.dortalio.netmode.core.classify

data class CategoryDigest(
    val works: Int,
    val total: Int,
    val down: List<String>,
    val partial: List<String>,
) {
    /**
     * An empty checked set gives total 0, so allWork is false rather than vacuously true.
     */
    val allWork: Boolean get() = total > 0 && works == total

    companion object {
        fun of(categories: List<CategoryStatus>): CategoryDigest {
            val checked = categories.filter {
                it.state != CategoryState.UNKNOWN && it.total > 0
            }
            return CategoryDigest(
                works = checked.count { it.state == CategoryState.WORKS },
                total = checked.size,
                down = checked.filter { it.state == CategoryState.DOWN }.map { it.title },
                partial = checked.filter { it.state == CategoryState.PARTIAL }.map { it.title },
            )
        }
    }
}
