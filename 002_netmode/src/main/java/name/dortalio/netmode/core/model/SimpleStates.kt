/*
 * Groups the detailed NetworkMode values into four bilingual simple states, and orders the modes
 * into a ladder. LADDER leaves out any mode whose ladderLevel is null.
 */
package name.dortalio.netmode.core.model

/**
 * DEFAULT specs set only id, modes and title. For every mode, title() therefore returns that
 * default title, shortTitle() returns the same text, and explanation() returns null. Both lists
 * are built once, on first access to the object.
 */
public object SimpleStates {

    /** Стандартные состояния (RU + EN). Можно использовать как есть либо свои. */
    public val DEFAULT: List<SimpleStateSpec> = listOf(
        SimpleStateSpec(
            id = SimpleStateId.NONE,
            modes = listOf(NetworkMode.BLACKOUT),
            title = LocalizedText.of("Нет интернета", "No internet"),
        ),
        SimpleStateSpec(
            id = SimpleStateId.RESTRICTED,
            modes = listOf(NetworkMode.GOV_ONLY, NetworkMode.WHITELIST),
            title = LocalizedText.of("Ограниченный доступ", "Restricted access"),
        ),
        SimpleStateSpec(
            id = SimpleStateId.DOMESTIC,
            modes = listOf(NetworkMode.NATIONAL, NetworkMode.FILTERED),
            title = LocalizedText.of("Внутренний интернет", "Domestic internet"),
        ),
        SimpleStateSpec(
            id = SimpleStateId.OPEN,
            modes = listOf(NetworkMode.OPEN),
            title = LocalizedText.of("Свободный интернет", "Free internet"),
        ),
    )

    /** Mode, у которых задан ladderLevel, по возрастанию ladderLevel. */
    public val LADDER: List<NetworkMode> =
        NetworkMode.entries.filter { it.ladderLevel != null }.sortedBy { it.ladderLevel }
}
