/*
 * Maps each ProbeOutcome to the fixed lowercase reason string reported by the CLI.
 */
package name.dortalio.netmode.cli

import name.dortalio.netmode.core.model.ProbeOutcome
import name.dortalio.netmode.core.model.ProbeResult

/**
 * The when must stay exhaustive, so adding an outcome requires a reason here.
 */
internal fun ProbeResult.reason() = when (outcome) {
    ProbeOutcome.REACHABLE -> "ok"
    ProbeOutcome.DNS_BLOCKED -> "dns_blocked"
    ProbeOutcome.CONNECT_REFUSED -> "connect_refused"
    ProbeOutcome.TLS_RESET -> "tls_reset"
    ProbeOutcome.TLS_UNTRUSTED -> "certificate_untrusted"
    ProbeOutcome.TIMEOUT -> "timeout"
    ProbeOutcome.UNEXPECTED_RESPONSE -> "unexpected_response"
    ProbeOutcome.ERROR -> "probe_error"
}
