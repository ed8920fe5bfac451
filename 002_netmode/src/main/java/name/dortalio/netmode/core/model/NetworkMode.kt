package name.dortalio.netmode.core.model

/**
 * Режим, в который попал телефон. Порядок режимов на шкале — от полной
 * блокировки к свободе: [BLACKOUT] (0) → [GOV_ONLY] (1) → [WHITELIST] (2) →
 * [NATIONAL] (3) → [FILTERED] (4) → [OPEN] (5).
 */
enum class NetworkMode(val id: String, val ladderLevel: Int?) {
    /** Идёт определение режима. Нейтральное состояние, НЕ рестрикция. */
    CHECKING("checking", null),
    /** Нет сети. */
    NO_NETWORK("no_network", null),
    /** Самолётный режим. */
    AIRPLANE("airplane", null),
    /** Радио выключены, но авиа‑режима нет. */
    RADIOS_OFF("radios_off", null),
    /** Портал захвата (страница авторизации в Wi‑Fi). */
    CAPTIVE_PORTAL("captive_portal", null),
    /** «Радиомолчание» — ничего не работает. */
    BLACKOUT("blackout", 0),
    /** «Гос-ресурсы only» — работают только госресурсы. */
    GOV_ONLY("gov_only", 1),
    /** «Белые списки» — открыты только сервисы из белого списка. */
    WHITELIST("whitelist", 2),
    /** «Всё национальное» — работают только национальные ресурсы. */
    NATIONAL("national", 3),
    /** «Фильтрованный интернет» — интернет открыт, но часть ресурсов заблокирована. */
    FILTERED("filtered", 4),
    /** «Свободный интернет» — весь интернет без ограничений. */
    OPEN("open", 5),
    /** Не определено. */
    UNKNOWN("unknown", null);

    /** true, если режим — одна из «рестрикций» (уровни ladderLevel < OPEN). */
    val isRestriction: Boolean get() = ladderLevel != null && ladderLevel < OPEN.ladderLevel!!

    /** true, если режим подразумевает отсутствие рабочей сети (no-network / airplane / radios-off). */
    val isOffline: Boolean get() = this == NO_NETWORK || this == AIRPLANE || this == RADIOS_OFF

    /**
     * Matching is exact and case-sensitive, so "OPEN" yields null rather than OPEN. A null or
     * unrecognised id also yields null, not UNKNOWN, so NetEvent.mode is null for such events. All
     * ids are distinct, so at most one entry can match.
     */
    companion object {
        /** Находит режим по его строковому идентификатору; null, если не найден. */
        fun fromId(id: String?): NetworkMode? = entries.firstOrNull { it.id == id }
    }
}
