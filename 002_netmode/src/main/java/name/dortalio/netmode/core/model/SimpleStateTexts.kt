package name.dortalio.netmode.core.model

/**
 * Переопределение текстов состояния для конкретного [NetworkMode]. Любое поле,
 * равное null, наследуется от дефолтных текстов [SimpleStateSpec].
 */
public data class SimpleStateTexts(
    val title: LocalizedText? = null,
    val shortTitle: LocalizedText? = null,
    val explanation: LocalizedText? = null,
)
