package name.dortalio.netmode.ui.components

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Состояние одного показываемого сообщения; новое сообщение заменяет предыдущее.
 */
@Stable
class SnackbarState {
    // Текст сообщения и его порядковый номер: повторный показ того же текста
    // даёт новое значение состояния.
    var shown: Pair<String, Long>? by mutableStateOf(null)
        private set

    private var serial = 0L

    fun show(text: String) {
        serial++
        shown = text to serial
    }

    /**
     * serial is kept, so the next show still yields a new pair even with the same text.
     */
    fun dismiss() {
        shown = null
    }
}
