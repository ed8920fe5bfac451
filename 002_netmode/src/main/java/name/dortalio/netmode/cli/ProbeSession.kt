package name.dortalio.netmode.cli

import java.util.concurrent.Executors

import name.dortalio.netmode.core.probe.JvmProbePlatform
import name.dortalio.netmode.core.probe.ProbeConfig
import name.dortalio.netmode.core.probe.ProbeEngine
import name.dortalio.netmode.core.probe.UrlConnectionProbeTransport

/**
 * One diagnostic CLI run: shared route binding plus daemon DNS lookup workers.
 * Use as [AutoCloseable]; closing releases the route and stops the DNS workers.
 */
internal class ProbeSession : AutoCloseable {
    private val route = DirectRoute()
    /**
     * Daemon threads, so a DNS lookup still blocked at exit cannot keep the JVM alive.
     */
    private val dns = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "netmode-cli-dns").apply { isDaemon = true }
    }

    val engine: ProbeEngine = ProbeEngine(
        UrlConnectionProbeTransport(
            JvmProbePlatform.clock,
            JvmProbePlatform.trustRoots,
            route,
            dns,
        ),
        ProbeConfig(),
    )

    override fun close() {
        route.close()
        // shutdownNow interrupts lookups in progress rather than waiting for them to finish.
        dns.shutdownNow()
    }
}
