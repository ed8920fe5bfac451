package name.dortalio.netmode.core.classify

import name.dortalio.netmode.core.model.BellTexts
import name.dortalio.netmode.core.model.SimpleStateId

/** Куда смотрит колокольчик: вверх (снять) или вниз (вернуть). */
enum class BellDirection {
    /** Предлагается вне DOMESTIC/OPEN; срабатывает при переходе в них. */
    LIFT,

    /** Предлагается в DOMESTIC/OPEN; срабатывает при RESTRICTED или NONE. */
    RETURN;

    /** Есть ли в [state] достаточное подтверждение направления. */
    fun satisfiedBy(state: SimpleStateId?): Boolean =
        when (this) {
            // A null state satisfies neither direction.
            LIFT -> state == SimpleStateId.DOMESTIC || state == SimpleStateId.OPEN
            RETURN -> state == SimpleStateId.RESTRICTED || state == SimpleStateId.NONE
        }

    fun offer(texts: BellTexts, language: String): String =
        (if (this == LIFT) texts.offerLift else texts.offerReturn).resolve(language)

    fun confirm(texts: BellTexts, language: String): String =
        (if (this == LIFT) texts.confirmLift else texts.confirmReturn).resolve(language)

    /**
     * {state} and {time} are replaced after the language is resolved. Text without them is
     * returned unchanged.
     */
    fun fired(texts: BellTexts, language: String, stateTitle: String, time: String): String =
        (if (this == LIFT) texts.firedLift else texts.firedReturn)
            .resolve(language).replace("{state}", stateTitle).replace("{time}", time)

    /**
     * A null, RESTRICTED or NONE state is offered LIFT. This mirrors satisfiedBy, so an offered
     * direction is not already met.
     */
    companion object {
        /** Направление, предлагаемое в состоянии [state]. */
        fun offeredIn(state: SimpleStateId?): BellDirection =
            if (state == SimpleStateId.DOMESTIC || state == SimpleStateId.OPEN) RETURN else LIFT
    }
}
