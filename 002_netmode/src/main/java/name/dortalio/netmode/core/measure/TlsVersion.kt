/*
 * Maps a cipher suite name to a TLS version: 1.3-only suites give "1.3", other TLS_ or SSL_ names
 * give "1.2".
 */
package name.dortalio.netmode.core.measure

internal object TlsVersion {
    fun fromCipherSuite(suite: String?): String? = when {
        suite.isNullOrBlank() -> null
        suite.startsWith("TLS_AES_") || suite == "TLS_CHACHA20_POLY1305_SHA256" -> "1.3"
        suite.startsWith("TLS_") || suite.startsWith("SSL_") -> "1.2"
        else -> null
    }
}
