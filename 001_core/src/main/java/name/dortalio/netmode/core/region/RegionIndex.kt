package name.dortalio.netmode.core.region

/** Реестр регионов + правила авто-выбора. */
data class RegionIndex(
    val defaultProfile: String,
    val entries: List<RegionEntry>,
) {
    fun byId(id: String?): RegionEntry? = entries.firstOrNull { it.id == id }

    /**
     * Подбор профиля по сигналам устройства: приоритет MCC (мобильная сеть), затем язык/локаль,
     * затем дефолт ([defaultProfile]). Вызывающий передаёт сырые значения; пустое ⇒ пропуск правила.
     */
    fun resolve(mcc: String?, language: String?): RegionEntry {
        mcc?.takeIf { it.isNotBlank() }?.let { code ->
            entries.firstOrNull { code in it.mcc }?.let { return it }
        }
        // Only the language is lowercased, so locales must be stored lowercase; MCC compares
        // exactly.
        language?.takeIf { it.isNotBlank() }?.lowercase()?.let { lang ->
            entries.firstOrNull { lang in it.locales }?.let { return it }
        }
        // Throws NoSuchElementException when entries is empty and defaultProfile matches no entry.
        return byId(defaultProfile) ?: entries.first()
    }
}
