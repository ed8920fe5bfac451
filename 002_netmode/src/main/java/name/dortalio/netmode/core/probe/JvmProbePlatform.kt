package name.dortalio.netmode.core.probe

import java.security.KeyStore
import java.security.cert.TrustAnchor
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * JVM wiring for the probe: a [UrlConnectionProbeTransport] with the system monotonic clock and
 * the JVM default trust roots.
 */
object JvmProbePlatform {

    /** Host-wide monotonic clock (`System.nanoTime`, in milliseconds). */
    private const val NANOS_PER_MILLI = 1_000_000L

    /**
     * nanoTime has an arbitrary origin, so only differences are meaningful. Integer division
     * truncates, so 1_999_999 ns gives 1 ms.
     */
    val clock: MonotonicClock = MonotonicClock { System.nanoTime() / NANOS_PER_MILLI }

    /** The device roots: the accepted issuers of the JVM default trust store, or empty if it can't be loaded. */
    val trustRoots: TrustRootsSource = TrustRootsSource {
        // Any failure gives an empty set, which anchor() treats as having no device roots.
        runCatching {
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory load the JVM default trust store.
            tmf.init(null as KeyStore?)
            tmf.trustManagers.filterIsInstance<X509TrustManager>()
                .flatMap { it.acceptedIssuers.toList() }
                .map { TrustAnchor(it, null) }
                .toSet()
        }.getOrDefault(emptySet())
    }

    fun transport(): UrlConnectionProbeTransport = UrlConnectionProbeTransport(clock, trustRoots)
}
