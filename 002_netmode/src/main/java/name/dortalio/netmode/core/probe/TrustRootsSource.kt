package name.dortalio.netmode.core.probe

import java.security.cert.TrustAnchor

/** The device's trusted root certificates. */
fun interface TrustRootsSource {
    fun anchors(): Set<TrustAnchor>
}
