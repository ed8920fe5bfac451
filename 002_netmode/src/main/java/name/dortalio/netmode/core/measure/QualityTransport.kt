package name.dortalio.netmode.core.measure

/**
 * Единый контракт измерений для реализаций проверки качества.
 */
interface QualityTransport {
    suspend fun observe(target: QualityTarget): QualityObservation

    /** Закачивает не более [maxBytes] байт, сообщая о полученном через [received]. */
    suspend fun download(target: DownloadTarget, maxBytes: Long, received: (Long) -> Unit)

    /**
     * Reference for elapsed time; only the difference between two readings from the same transport
     * carries meaning.
     */
    fun monotonicMs(): Long

    /** По умолчанию ничего не делает. */
    fun close() {}

    /** По умолчанию сеть считается неизменившейся. */
    suspend fun networkChanged(): Boolean = false
}
