package name.dortalio.netmode.core.probe

/** How far a probe got before it failed. */
enum class ProbePhase {
    DNS,
    CONNECT,
    TLS_HANDSHAKE,
    RESPONSE,
}
