package name.dortalio.netmode.core.model

/**
 * Результат одной пробы.
 */
enum class ProbeOutcome(val id: String) {
    /** Проба прошла — сервис достижим. */
    REACHABLE("reachable"),
    /** TLS-рукопожатие установлено, но сертификат не прошёл проверку. */
    TLS_UNTRUSTED("tls_untrusted"),
    /** Доменное имя не разрешилось. */
    DNS_BLOCKED("dns_blocked"),
    /** TCP-соединение отвергнуто. */
    CONNECT_REFUSED("connect_refused"),
    /** TLS-рукопожатие оборвано. */
    TLS_RESET("tls_reset"),
    /** Таймаут — соединение повисло без ответа. */
    TIMEOUT("timeout"),
    /** Ответ пришёл, но не совпал с ожидаемым. */
    UNEXPECTED_RESPONSE("unexpected_response"),
    /** Неизвестная ошибка. */
    ERROR("error");

    /**
     * `true`, если результат — успех. Учитываются оба: [REACHABLE] и [TLS_UNTRUSTED].
     */
    val isSuccess: Boolean get() = this == REACHABLE || this == TLS_UNTRUSTED

    /**
     * `true`, если проба закончилась «тишиной»: [TIMEOUT] или [DNS_BLOCKED].
     */
    val isSilence: Boolean get() = this == TIMEOUT || this == DNS_BLOCKED
}
