/*
 * Wraps an X509TrustManager so the server chain from a TLS handshake can be read afterwards.
 * checkServerTrusted stores the chain before calling the delegate, so a handshake the delegate
 * rejects still leaves that chain in `chain`. The companion builds a delegate from an in-memory
 * key store holding only the given anchors' certificates.
 */
package name.dortalio.netmode.core.probe

import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

internal class CapturingTrustManager(
    private val delegate: X509TrustManager,
) : X509TrustManager {

    // Last chain presented by the server, recorded before the delegate verifies it.
    @Volatile
    var chain: List<X509Certificate> = emptyList()
        private set

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        // Client-side checks are always refused.
        throw CertificateException("client certificates are not accepted")
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        this.chain = chain.toList()
        delegate.checkServerTrusted(chain, authType)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers

    companion object {
        fun verifying(anchors: Set<TrustAnchor>): X509TrustManager {
            // Anchors given only as a name and key have no certificate and are dropped; if none
            // remain, require throws IllegalArgumentException.
            val roots = anchors.mapNotNull { it.trustedCert }
            require(roots.isNotEmpty()) { "no trust anchors" }
            val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
            roots.forEachIndexed { index, root -> store.setCertificateEntry("anchor-$index", root) }
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(store) }
            // Uses the first X509 manager the factory returns; first() throws if there is none.
            return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
        }
    }
}
