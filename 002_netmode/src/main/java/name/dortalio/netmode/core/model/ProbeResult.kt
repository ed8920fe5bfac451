package name.dortalio.netmode.core.model

/**
 * Атомарный результат пробы.
 *
 * @property spec зонд (см. [ProbeSpec]).
 * @property outcome исход пробы.
 * @property httpStatus наблюдённый HTTP-код (если применимо).
 * @property latencyMs задержка ответа, мс.
 * @property detail необязательное пояснение (текст исключения и т.п.).
 * @property timing тайминги фаз соединения; может быть null.
 * @property tlsVersion версия TLS (напр. "TLSv1.3"); может быть null.
 */
data class ProbeResult(
    val spec: ProbeSpec,
    val outcome: ProbeOutcome,
    val httpStatus: Int? = null,
    val latencyMs: Long = 0L,
    val detail: String? = null,
    val timing: ProbeTiming? = null,
    val tlsVersion: String? = null,
)
