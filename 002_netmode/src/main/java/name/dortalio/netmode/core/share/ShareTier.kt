package name.dortalio.netmode.core.share

/** [passed] of [total] in the [title] tier, and whether the tier [passes]. */
data class ShareTier(
    val title: String,
    val passed: Int,
    val total: Int,
    val passes: Boolean,
)
