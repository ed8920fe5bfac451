/*
 * Serves a Metrics instance over HTTP from two daemon worker threads, starting as soon as it is
 * constructed. Each request is routed by method and path to a fixed reply, a readiness check or
 * the rendered metrics. close stops the server and the pool at most once.
 */
package name.dortalio.netmode.cli

import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

internal class MetricsServer(
    bind: InetSocketAddress,
    private val metrics: Metrics,
    private val staleSeconds: Long,
) : AutoCloseable {
    private val closed = AtomicBoolean()
    /**
     * Daemon threads keep the pool from holding the JVM open.
     */
    private val executor = Executors.newFixedThreadPool(2) { Thread(it, "netmode-metrics").apply { isDaemon = true } }
    private val server = HttpServer.create(bind, 16).apply {
        executor = this@MetricsServer.executor
        createContext("/") { exchange ->
            exchange.use {
                val path = exchange.requestURI.path
                val response = when {
                    // Non-GET requests are rejected before the path is checked.
                    exchange.requestMethod != "GET" -> 405 to "method not allowed\n"
                    path == "/healthz" -> 200 to "ok\n"
                    path == "/readyz" -> metrics.ready(Instant.now(), staleSeconds).let { ready -> (if (ready) 200 else 503) to if (ready) "ready\n" else "no recent complete run\n" }
                    path == "/metrics" -> 200 to metrics.render()
                    else -> 404 to "not found\n"
                }
                val bytes = response.second.toByteArray()
                // The metrics body gets the Prometheus text-format content type.
                exchange.responseHeaders["Content-Type"] = if (path == "/metrics") "text/plain; version=0.0.4; charset=utf-8" else "text/plain; charset=utf-8"
                exchange.sendResponseHeaders(response.first, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
        }
        start()
    }

    /**
     * Reports the actual bound port, which matters when binding to port 0.
     */
    val port: Int get() = server.address.port

    override fun close() {
        // compareAndSet makes repeated close calls no-ops.
        if (closed.compareAndSet(false, true)) {
            // Stops without waiting for open exchanges, then interrupts the workers.
            server.stop(0)
            executor.shutdownNow()
        }
    }
}
