/*
 * Three-valued tag for an issuer anchor: NATIONAL, DEVICE or NONE.
 */
package name.dortalio.netmode.core.probe

enum class IssuerAnchor {
    NATIONAL,
    DEVICE,
    NONE,
}
