/*
 * Holds an external IP address with optional country, city, org and geolocation source.
 */
package name.dortalio.netmode.core.checks

data class ExternalIp(
    val ip: String,
    val country: String? = null,
    val city: String? = null,
    val org: String? = null,
    val geoSource: GeoSource? = null,
)
