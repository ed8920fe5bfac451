package name.dortalio.netmode.core.model

/**
 * Описание одного состояния. Может покрывать несколько исходных
 * [NetworkMode] (например, DOMESTIC объединяет NATIONAL и FILTERED).
 */
public data class SimpleStateSpec(
    val id: SimpleStateId,
    /** Какие (более детальные) Mode покрывает это состояние. */
    val modes: List<NetworkMode>,
    val title: LocalizedText,
    val shortTitle: LocalizedText? = null,
    val explanation: LocalizedText? = null,
    /** Mode, для которых активен «строгий» вариант заголовка ([strictTitle]). */
    val strictModes: List<NetworkMode> = emptyList(),
    /** Заменяющий заголовок для строгих mode. */
    val strictTitle: LocalizedText? = null,
    /**
     * Текстовая плашка/бейдж состояния.
     * `null` = плашки нет.
     */
    val badge: LocalizedText? = null,
    /**
     * Переопределения текстов на конкретный [NetworkMode]. Применяются ПОВЕРХ
     * [title]/[shortTitle]/[explanation]. Остальное наследуется дефолтом.
     */
    val overrides: Map<NetworkMode, SimpleStateTexts> = emptyMap(),
) {
    /**
     * Only membership in strictModes counts here; title() also needs strictTitle to be non-null,
     * otherwise a strict mode shows the default title. A per-mode override title wins over
     * strictTitle. shortTitle() never uses strictTitle: it takes the override shortTitle, then the
     * default shortTitle, then the override title, then the default title.
     */
    public fun isStrict(mode: NetworkMode): Boolean = mode in strictModes

    /**
     * Текст заголовка для конкретного mode: переопределение для этого mode из
     * [overrides] (если есть), иначе strictTitle для строгих mode, иначе дефолт.
     * [language] — код языка (`ru`, `en`, …).
     */
    public fun title(mode: NetworkMode, language: String): String =
        (overrides[mode]?.title
            ?: (if (mode in strictModes) strictTitle else null)
            ?: title).resolve(language)

    /** Текст кратчайшего/виджетного названия для конкретного mode (override → дефолт). */
    public fun shortTitle(mode: NetworkMode, language: String): String =
        (overrides[mode]?.shortTitle ?: shortTitle ?: overrides[mode]?.title ?: title).resolve(language)

    /** Текст пояснения для конкретного mode (override → дефолт). */
    public fun explanation(mode: NetworkMode, language: String): String? =
        (overrides[mode]?.explanation ?: explanation)?.resolve(language)
}
