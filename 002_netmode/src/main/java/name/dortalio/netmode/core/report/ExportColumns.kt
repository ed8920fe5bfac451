/*
 * Defines the fixed string keys for two kinds of exported record, event rows and check rows, as
 * compile-time constants. Each constant is inlined at its use sites, so changing a value needs
 * those callers rebuilt.
 */
package name.dortalio.netmode.core.report

/** Column keys for exported records. */
object ExportColumns {
    // Event columns
    const val EVENT_AT = "at"
    const val EVENT_TYPE = "type"
    const val EVENT_VALUE = "value"
    const val EVENT_LABEL = "label"
    const val EVENT_TRANSPORT = "transport"
    const val EVENT_OPERATOR = "operator"
    const val EVENT_SIM_SLOT = "sim_slot"
    const val EVENT_RADIO = "radio"
    const val EVENT_MCC = "mcc"
    const val EVENT_MNC = "mnc"
    const val EVENT_VPN = "vpn"
    const val EVENT_INTERFACE = "interface"
    const val EVENT_ADDRESSES = "addresses"
    const val EVENT_DNS = "dns"
    const val EVENT_MTU = "mtu"

    // Check columns
    const val CHECK_AT = "at"
    /**
     * Check keys reuse the strings "at" and "transport" from the event keys. Each is a separate
     * constant, so changing one does not change its twin.
     */
    const val CHECK_MODE = "mode"
    const val CHECK_PROFILE = "profile"
    const val CHECK_TRANSPORT = "transport"
    const val CHECK_DURATION_MS = "duration_ms"
    const val CHECK_PROBE_ID = "probe_id"
    const val CHECK_PROBE_TITLE = "probe_title"
    const val CHECK_PROBE_TARGET = "probe_target"
    const val CHECK_OUTCOME = "outcome"
    const val CHECK_HTTP_STATUS = "http_status"
    const val CHECK_LATENCY_MS = "latency_ms"
    const val CHECK_TLS = "tls"
    const val CHECK_DETAIL = "detail"
}
