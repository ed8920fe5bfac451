/*
 * Checks IssuerCheck, which sorts a certificate chain by the root it reaches. The national set is
 * tried before the device roots, so passing the test root as both gives NATIONAL. inspect adds a
 * host and yields a ProbeOutcome with a detail, and the pinned national root is compared against
 * its recorded SHA-256 fingerprint.
 */
package name.dortalio.netmode.core.probe

import java.security.MessageDigest
import kotlin.test.Test
import kotlin.test.assertEquals
import name.dortalio.netmode.core.model.ProbeOutcome

class IssuerCheckTest {
    private val national = IssuerCheck.nationalAnchors

    @Test fun `chain anchors at the national root first, then the device roots`() {
        val site = Certs.chain("site")
        assertEquals(
            listOf(IssuerAnchor.NATIONAL, IssuerAnchor.DEVICE, IssuerAnchor.NONE, IssuerAnchor.NONE),
            listOf(IssuerCheck.anchor(site, Certs.ca, Certs.ca), IssuerCheck.anchor(site, national, Certs.ca),
                IssuerCheck.anchor(site, national, emptySet()), IssuerCheck.anchor(emptyList(), Certs.ca, Certs.ca)),
        )
        assertEquals(ProbeOutcome.UNEXPECTED_RESPONSE, IssuerCheck.inspect("10.0.0.1", site, national, Certs.ca).outcome)
        assertEquals(IssuerCheck.Inspection(ProbeOutcome.ERROR, "no certificate"), IssuerCheck.inspect("127.0.0.1", emptyList(), national, Certs.ca))
    }

    @Test fun `pinned national root matches its fingerprint`() {
        val root = national.single().trustedCert
        // The fingerprint is SHA-256 over the DER encoding, written as uppercase hex with no
        // separators.
        assertEquals(IssuerCheck.NATIONAL_ROOT_SHA256, MessageDigest.getInstance("SHA-256").digest(root.encoded).joinToString("") { "%02X".format(it) })
        assertEquals(IssuerAnchor.NATIONAL, IssuerCheck.anchor(listOf(root), national, emptySet()))
    }
}
