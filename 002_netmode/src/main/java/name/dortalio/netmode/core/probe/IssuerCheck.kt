package name.dortalio.netmode.core.probe

import java.security.cert.CertPathBuilder
import java.security.cert.CertStore
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate
import java.security.cert.CertificateFactory
import java.util.Date

import name.dortalio.netmode.core.model.ProbeOutcome

/**
 * Does this presented [chain] chain to a trusted issuer? The pinned national root is tried first,
 * the device's own roots second. Pure `java.security`, no Android types, host-testable.
 */
object IssuerCheck {

    /** A verdict plus a short detail, e.g. the presented issuer `CN`. */
    data class Inspection(val outcome: ProbeOutcome, val detail: String?)

    /**
     * Where `chain` chains, anchored on the pinned national root first.
     * `chain` leaf-first; empty → `NONE`.
     */
    fun anchor(chain: List<X509Certificate>, national: Set<TrustAnchor>, device: Set<TrustAnchor>): IssuerAnchor {
        /**
         * An empty chain has no leaf to build from, so it anchors nowhere.
         */
        val leaf = chain.firstOrNull() ?: return IssuerAnchor.NONE
        return when {
            // The national root is tried first, so a chain that the device roots also accept still
            // reports NATIONAL.
            validates(chain, national, leaf) -> IssuerAnchor.NATIONAL
            // PKIXBuilderParameters rejects an empty anchor set, so an empty device store skips
            // the build and gives NONE.
            device.isNotEmpty() && validates(chain, device, leaf) -> IssuerAnchor.DEVICE
            else -> IssuerAnchor.NONE
        }
    }

    /**
     * Verdict for the probe path. [host] is the SNI host the leaf must match: a cert for another
     * name is UNEXPECTED_RESPONSE, a chain to no known issuer is ERROR, and a chain to a known
     * issuer is TLS_UNTRUSTED with the issuer `CN` as detail.
     */
    fun inspect(
        host: String,
        chain: List<X509Certificate>,
        national: Set<TrustAnchor>,
        device: Set<TrustAnchor>,
    ): Inspection {
        // An empty chain is ERROR before any name or issuer check.
        val leaf = chain.firstOrNull() ?: return Inspection(ProbeOutcome.ERROR, "no certificate")
        // From an RFC 2253 name such as "CN=Foo CA,O=Bar" this yields "Foo CA". Without a CN it
        // yields the first attribute, e.g. "O=Bar".
        val issuer = leaf.issuerX500Principal?.name?.substringAfter("CN=")?.substringBefore(",")
        return when {
            // The name check runs first, so a cert for another host is UNEXPECTED_RESPONSE
            // whatever its issuer.
            !HostnameMatch.matches(host, leaf) -> Inspection(ProbeOutcome.UNEXPECTED_RESPONSE, "cert for other name")
            anchor(chain, national, device) == IssuerAnchor.NONE -> Inspection(ProbeOutcome.ERROR, "unknown issuer: $issuer")
            else -> Inspection(ProbeOutcome.TLS_UNTRUSTED, issuer)
        }
    }

    /**
     * The root is parsed once, on first use. trimIndent strips the raw string's indentation from
     * every PEM line.
     */
    val nationalAnchors: Set<TrustAnchor> by lazy {
        setOf(TrustAnchor(parse(NATIONAL_ROOT_PEM.trimIndent()).first(), null))
    }

    /** Every X.509 cert in `pem` (a PEM bundle). */
    fun parse(pem: String): List<X509Certificate> =
        CertificateFactory.getInstance("X.509")
            .generateCertificates(pem.toByteArray(Charsets.UTF_8).inputStream())
            .map { it as X509Certificate }

    /** SHA-256 fingerprint of the national root in [NATIONAL_ROOT_PEM]. */
    const val NATIONAL_ROOT_SHA256 = "D26D2D0231B7C39F92CC738512BA54103519E4405D68B5BD703E9788CA8ECF31"

    // The pinned national root certificate.
    const val NATIONAL_ROOT_PEM = """
            -----BEGIN CERTIFICATE-----
            MIIFwjCCA6qgAwIBAgICEAAwDQYJKoZIhvcNAQELBQAwcDELMAkGA1UEBhMCUlUx
            PzA9BgNVBAoMNlRoZSBNaW5pc3RyeSBvZiBEaWdpdGFsIERldmVsb3BtZW50IGFu
            ZCBDb21tdW5pY2F0aW9uczEgMB4GA1UEAwwXUnVzc2lhbiBUcnVzdGVkIFJvb3Qg
            Q0EwHhcNMjIwMzAxMjEwNDE1WhcNMzIwMjI3MjEwNDE1WjBwMQswCQYDVQQGEwJS
            VTE/MD0GA1UECgw2VGhlIE1pbmlzdHJ5IG9mIERpZ2l0YWwgRGV2ZWxvcG1lbnQg
            YW5kIENvbW11bmljYXRpb25zMSAwHgYDVQQDDBdSdXNzaWFuIFRydXN0ZWQgUm9v
            dCBDQTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAMfFOZ8pUAL3+r2n
            qqE0Zp52selXsKGFYoG0GM5bwz1bSFtCt+AZQMhkWQheI3poZAToYJu69pHLKS6Q
            XBiwBC1cvzYmUYKMYZC7jE5YhEU2bSL0mX7NaMxMDmH2/NwuOVRj8OImVa5s1F4U
            zn4Kv3PFlDBjjSjXKVY9kmjUBsXQrIHeaqmUIsPIlNWUnimXS0I0abExqkbdrXbX
            YwCOXhOO2pDUx3ckmJlCMUGacUTnylyQW2VsJIyIGA8V0xzdaeUXg0VZ6ZmNUr5Y
            Ber/EAOLPb8NYpsAhJe2mXjMB/J9HNsoFMBFJ0lLOT/+dQvjbdRZoOT8eqJpWnVD
            U+QL/qEZnz57N88OWM3rabJkRNdU/Z7x5SFIM9FrqtN8xewsiBWBI0K6XFuOBOTD
            4V08o4TzJ8+Ccq5XlCUW2L48pZNCYuBDfBh7FxkB7qDgGDiaftEkZZfApRg2E+M9
            G8wkNKTPLDc4wH0FDTijhgxR3Y4PiS1HL2Zhw7bD3CbslmEGgfnnZojNkJtcLeBH
            BLa52/dSwNU4WWLubaYSiAmA9IUMX1/RpfpxOxd4Ykmhz97oFbUaDJFipIggx5sX
            ePAlkTdWnv+RWBxlJwMQ25oEHmRguNYf4Zr/Rxr9cS93Y+mdXIZaBEE0KS2iLRqa
            OiWBki9IMQU4phqPOBAaG7A+eP8PAgMBAAGjZjBkMB0GA1UdDgQWBBTh0YHlzlpf
            BKrS6badZrHF+qwshzAfBgNVHSMEGDAWgBTh0YHlzlpfBKrS6badZrHF+qwshzAS
            BgNVHRMBAf8ECDAGAQH/AgEEMA4GA1UdDwEB/wQEAwIBhjANBgkqhkiG9w0BAQsF
            AAOCAgEAALIY1wkilt/urfEVM5vKzr6utOeDWCUczmWX/RX4ljpRdgF+5fAIS4vH
            tmXkqpSCOVeWUrJV9QvZn6L227ZwuE15cWi8DCDal3Ue90WgAJJZMfTshN4OI8cq
            W9E4EG9wglbEtMnObHlms8F3CHmrw3k6KmUkWGoa+/ENmcVl68u/cMRl1JbW2bM+
            /3A+SAg2c6iPDlehczKx2oa95QW0SkPPWGuNA/CE8CpyANIhu9XFrj3RQ3EqeRcS
            AQQod1RNuHpfETLU/A2gMmvn/w/sx7TB3W5BPs6rprOA37tutPq9u6FTZOcG1Oqj
            C/B7yTqgI7rbyvox7DEXoX7rIiEqyNNUguTk/u3SZ4VXE2kmxdmSh3TQvybfbnXV
            4JbCZVaqiZraqc7oZMnRoWrXRG3ztbnbes/9qhRGI7PqXqeKJBztxRTEVj8ONs1d
            WN5szTwaPIvhkhO3CO5ErU2rVdUr89wKpNXbBODFKRtgxUT70YpmJ46VVaqdAhOZ
            D9EUUn4YaeLaS8AjSF/h7UkjOibNc4qVDiPP+rkehFWM66PVnP1Msh93tc+taIfC
            EYVMxjh8zNbFuoc7fzvvrFILLe7ifvEIUqSVIC/AzplM/Jxw7buXFeGP1qVCBEHq
            391d/9RAfaZ12zkwFsl+IKwE/OZxW8AHa9i1p4GO0YSNuczzEm4=
            -----END CERTIFICATE-----
        """
    /** How far past the leaf's `notBefore` the chain's validity is judged. */
    private const val CLOCK_SLACK_MS = 60_000L

    /**
     * True only if PKIX can build a path from the leaf to one of the anchors, using only certs
     * from the chain.
     */
    private fun validates(chain: List<X509Certificate>, anchors: Set<TrustAnchor>, leaf: X509Certificate): Boolean = try {
        // Leaf-bound path (not PKIXParameters) so a non-CA leaf can't become the path's anchor.
        val params = PKIXBuilderParameters(anchors, X509CertSelector().apply { certificate = leaf }).apply {
            isRevocationEnabled = false                                   // no live OCSP/CRL
            // Validity is judged at this fixed date, not now, so an expired chain or a wrong
            // device clock doesn't change the verdict.
            date = Date(leaf.notBefore.time + CLOCK_SLACK_MS)             // judge validity just after the leaf's own notBefore
            // The presented chain is the only source of intermediates; nothing is fetched.
            addCertStore(CertStore.getInstance("Collection", CollectionCertStoreParameters(chain)))
        }
        // This throws when no path exists, and the throw lands in the catch below.
        CertPathBuilder.getInstance("PKIX").build(params)
        true
    } catch (e: Throwable) {
        false                                  // only a real built path returns true
    }
}
