/*
 * Waiting wraps a BellWatch, while Fired records the direction, the SimpleStateId reached and a
 * Long since value.
 */
package name.dortalio.netmode.core.classify

import name.dortalio.netmode.core.model.SimpleStateId

/** Шаг колокольчика: ожидание или срабатывание. */
sealed interface BellStep {
    data class Waiting(val watch: BellWatch) : BellStep
    data class Fired(val direction: BellDirection, val state: SimpleStateId, val since: Long) : BellStep
}
