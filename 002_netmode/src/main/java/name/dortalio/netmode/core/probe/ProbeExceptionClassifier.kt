package name.dortalio.netmode.core.probe

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException

import name.dortalio.netmode.core.model.ProbeOutcome

/** Maps a probe failure, with the phase it happened in, onto a [ProbeOutcome]. */
object ProbeExceptionClassifier {

    /** The handshake failed because the certificate chain did not validate. */
    fun isCertificateFailure(e: SSLHandshakeException): Boolean =
        generateSequence<Throwable>(e) { it.cause }
            .any { it is CertificateException || it is CertPathValidatorException }

    fun classify(error: Throwable, phase: ProbePhase, secure: Boolean): ProbeOutcome = when {
        error is SocketTimeoutException -> ProbeOutcome.TIMEOUT
        error is UnknownHostException -> ProbeOutcome.DNS_BLOCKED
        error is ConnectException || error is NoRouteToHostException -> ProbeOutcome.CONNECT_REFUSED
        error is SSLException -> ProbeOutcome.TLS_RESET
        // A secure connection cut off before any response is a reset handshake.
        error is SocketException && secure && phase != ProbePhase.RESPONSE -> ProbeOutcome.TLS_RESET
        error is IOException && phase == ProbePhase.RESPONSE -> ProbeOutcome.UNEXPECTED_RESPONSE
        error is SocketException -> ProbeOutcome.CONNECT_REFUSED
        else -> ProbeOutcome.ERROR
    }

    fun detail(error: Throwable, phase: ProbePhase): String? =
        "${phase.name.lowercase()}: ${error.javaClass.simpleName}" + (error.message?.let { ": $it" } ?: "")
}
