package name.dortalio.netmode.core.checks

data class IpFamilyPath(
    // null = не проверяли, пустой список = проверяли и не нашли
    val interfaceAddresses: List<String>?,
    val resolvedAddresses: List<String>?,
    val routeToTarget: Boolean?,
    val tcpConnected: Boolean? = null,
    val tlsVerified: Boolean? = null,
    val httpOk: Boolean? = null,
    val httpStatus: Int? = null,
) {
    /**
     * Steps are checked in chain order. A null step before any false one yields UNKNOWN. Example:
     * interface found, DNS unchecked, route true gives UNKNOWN.
     */
    val firstGap: PathGap
        get() = when {
            // Семейство не проверяли — цепочка не определена.
            interfaceAddresses == null -> PathGap.UNKNOWN
            // An empty list means it was checked and nothing was found, so the chain breaks at the
            // interface.
            interfaceAddresses.isEmpty() -> PathGap.INTERFACE
            // Маршрута нет, а DNS не проверяли — обрыв считается на маршруте.
            routeToTarget == false && resolvedAddresses == null -> PathGap.ROUTE
            resolvedAddresses == null -> PathGap.UNKNOWN
            resolvedAddresses.isEmpty() -> PathGap.DNS
            routeToTarget == null -> PathGap.UNKNOWN
            !routeToTarget -> PathGap.ROUTE
            tcpConnected == null -> PathGap.UNKNOWN
            !tcpConnected -> PathGap.TCP
            tlsVerified == null -> PathGap.UNKNOWN
            !tlsVerified -> PathGap.TLS
            httpOk == null -> PathGap.UNKNOWN
            !httpOk -> PathGap.HTTP
            else -> PathGap.NONE
        }
}
