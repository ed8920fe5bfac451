/*
 * Measures network latency and transfer speed for a SpeedPlan on the desktop JVM. run works
 * through the phases one after another on the calling thread: TCP connect timing for each latency
 * target, then each download, then the optional upload, so the call blocks for many seconds. A
 * single counter, moved, adds up the bytes from both kinds of transfer. The per-host samples feed
 * both the per-host stats and one combined figure in the returned SpeedResult.
 */
package name.dortalio.netmode.desktop

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import name.dortalio.netmode.core.measure.HostLatency
import name.dortalio.netmode.core.measure.SpeedPlan
import name.dortalio.netmode.core.measure.SpeedResult
import name.dortalio.netmode.core.measure.SpeedStats
import name.dortalio.netmode.core.measure.Throughput
import name.dortalio.netmode.core.measure.TransferResult

class DesktopSpeedTester {
    fun run(plan: SpeedPlan = SpeedPlan.DEFAULT): SpeedResult {
        // start is wall-clock time, used as the result's timestamp; t0 is monotonic nanoTime, so
        // the reported duration is not skewed by clock changes.
        val start = System.currentTimeMillis(); val t0 = System.nanoTime()
        var moved = 0L
        // Latency is the TCP connect time per sample; failed connects become null samples
        val samples = plan.latency.map { t ->
            val values = List(plan.samplesPerHost) { runCatching { Socket().use { s ->
                val st = System.nanoTime(); s.connect(InetSocketAddress(t.host, t.port), 3000); ((System.nanoTime() - st) / 1_000_000).coerceAtLeast(1) }}.getOrNull() }
            t to values
        }
        // Each transfer stops at the target size or after 12 seconds, whichever comes first
        val downloads = plan.downloads.map { t ->
            val st = System.nanoTime(); var got = 0L
            // runCatching turns any failure into a TransferResult with null throughput and the
            // exception message, so one bad URL does not stop the remaining transfers.
            val r = runCatching {
                val c = URL(t.url).openConnection() as HttpURLConnection
                c.connectTimeout = 5000; c.readTimeout = 8000; c.instanceFollowRedirects = true
                try { c.inputStream.use { s ->
                    val buf = ByteArray(16 * 1024)
                    while (got < t.bytes && System.nanoTime() - st < 12_000_000_000) {
                        // Each read is capped by the bytes still wanted, so got never passes
                        // t.bytes; with 20,000 bytes planned, the second read asks for 20,000 −
                        // 16,384 = 3,616.
                        val n = s.read(buf, 0, minOf(buf.size.toLong(), t.bytes - got).toInt()); if (n < 0) break; got += n
                    }
                } } finally { c.disconnect() }
                // The duration is clamped to at least 1 ms, so a very fast transfer never reports
                // zero.
                Throughput(got, ((System.nanoTime() - st) / 1_000_000).coerceAtLeast(1))
            }
            // got is declared outside runCatching, so bytes read before a failure still count
            // toward moved.
            moved += got; TransferResult(t.title, r.getOrNull(), r.exceptionOrNull()?.message, t.segment)
        }
        val upload = plan.upload?.let { t ->
            val st = System.nanoTime(); var sent = 0L
            val r = runCatching {
                val c = URL(t.url).openConnection() as HttpURLConnection
                // Chunked streaming sends the body as it is written, without buffering it all in
                // memory first, and lets the time limit end it short of the planned size.
                c.requestMethod = "POST"; c.doOutput = true; c.connectTimeout = 5000; c.readTimeout = 8000; c.setChunkedStreamingMode(16 * 1024)
                try { c.outputStream.use { o -> val buf = ByteArray(16 * 1024); while (sent < t.bytes && System.nanoTime() - st < 12_000_000_000) {
                    val n = minOf(buf.size.toLong(), t.bytes - sent).toInt(); o.write(buf, 0, n); sent += n
                } }; c.inputStream.use { it.read() } } finally { c.disconnect() }
                Throughput(sent, ((System.nanoTime() - st) / 1_000_000).coerceAtLeast(1))
            }
            moved += sent; TransferResult(t.title, r.getOrNull(), r.exceptionOrNull()?.message, t.segment)
        }
        // The total duration, measured from t0, spans the latency, download and upload phases
        // together.
        return SpeedResult(start, (System.nanoTime() - t0) / 1_000_000, samples.map { (t, v) -> HostLatency(t, SpeedStats.latency(v)) },
            SpeedStats.combined(samples.map { it.second }), downloads, upload, moved, plan.id)
    }
}
