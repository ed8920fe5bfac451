package name.dortalio.netmode.core.model

/**
 * Событие таймлайна.
 *
 * @property at момент, эпоха мс.
 * @property type тип события.
 * @property value значение события. Для [EventType.MODE] — `mode.id`.
 * @property label человекочитаемая подпись.
 * @property connection снимок канала связи.
 */
data class NetEvent(
    val at: Long,
    val type: EventType,
    val value: String,
    val label: String? = null,
    val connection: ConnectionInfo? = null,
) {

    /** Режим, если событие переводит в него; иначе null. */
    val mode: NetworkMode? get() = if (type == EventType.MODE) NetworkMode.fromId(value) else null
}
