/*
 * Names three geolocation providers, each with a display title.
 */
package name.dortalio.netmode.core.checks

enum class GeoSource(val title: String) {
    BASH_WS("bash.ws"),
    IPINFO("ipinfo.io"),
    CLOUDFLARE("Cloudflare"),
}
