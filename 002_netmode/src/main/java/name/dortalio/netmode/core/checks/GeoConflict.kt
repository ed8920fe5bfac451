package name.dortalio.netmode.core.checks

/** bash.ws vs другой провайдер пишут разные страну/город для одного IP. */
data class GeoConflict(
    val ip: String,
    val bashWs: String,
    val other: String,
    val otherSource: GeoSource,
)
