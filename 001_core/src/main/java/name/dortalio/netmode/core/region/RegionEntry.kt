package name.dortalio.netmode.core.region

/** Строка реестра [RegionIndex.entries]. */
data class RegionEntry(
    val id: String,
    /** Имя файла профиля. */
    val file: String,
    /** Человекочитаемое название. */
    val title: String,
    /** MCC-коды (мобильная сеть) для авто-детекта. */
    val mcc: List<String>,
    /** Коды языков для авто-детекта (fallback после MCC). */
    val locales: List<String>,
)
