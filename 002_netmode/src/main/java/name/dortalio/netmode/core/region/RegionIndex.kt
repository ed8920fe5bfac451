package name.dortalio.netmode.core.region

/** Index of available region profiles with the default profile id. */
data class RegionIndex(
    val defaultProfile: String,
    val entries: List<RegionEntry>,
) {
    /**
     * A null id never matches, because entry ids are non-null.
     */
    fun byId(id: String?): RegionEntry? = entries.firstOrNull { it.id == id }

    /**
     * The profile to show: the user's explicit [manualId] if it matches an entry, otherwise the
     * automatic [mcc] match.
     */
    fun select(manualId: String?, mcc: String?): RegionEntry =
        byId(manualId) ?: resolve(mcc)

    /**
     * Resolves a profile for automatic detection: prefer the MCC match; then [defaultProfile];
     * if that is absent, the first entry.
     */
    fun resolve(
        mcc: String?,
        language: String? = null, // not used in matching
    ): RegionEntry {
        // When several entries share an MCC, the first in list order wins; a null mcc skips
        // straight to the default.
        entries.firstOrNull { mcc != null && mcc in it.mcc }?.let { return it }
        // Requires a non-empty entries list; first() throws on an empty one.
        return byId(defaultProfile) ?: entries.first()
    }
}
