/*
 * Lets one process hold an exclusive file lock in a per-user directory, while a later process
 * writes a random token to a request file and gets null. The owner polls that file on a daemon
 * thread and increments a counter flow whenever the content changes to something non-empty, so
 * observers see activation requests. close runs once, stopping the poller before releasing the
 * lock and channel.
 */
package name.dortalio.netmode.desktop

import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SingleInstance private constructor(
    private val channel: FileChannel,
    private val lock: FileLock,
    private val request: Path,
    baseline: String,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)
    private val mutableActivations = MutableStateFlow(0L)
    val activations: StateFlow<Long> = mutableActivations.asStateFlow()

    // Polls the request file; every new non-empty token written by another instance counts as an activation.
    private val watcher =
        Thread({
            // Starting from the content read before locking means a token left by an earlier run
            // is not counted.
            var last = baseline
            while (!closed.get()) {
                val current = readRequest(request)
                if (current != last) {
                    last = current
                    // An empty or vanished file only resets last, without counting.
                    if (current.isNotEmpty()) mutableActivations.value = mutableActivations.value + 1
                }
                try {
                    Thread.sleep(150)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }, "NetMode-activation").apply {
            isDaemon = true
            start()
        }

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            watcher.interrupt()
            // Waits at most one second for the poller before releasing the lock.
            watcher.join(1_000)
            try {
                lock.release()
            } finally {
                channel.close()
            }
        }
    }

    internal companion object {
        fun acquire(root: Path = Path.of(System.getProperty("user.home"), ".netmode-instance")): SingleInstance? {
            Files.createDirectories(root)
            val request = root.resolve("activate")
            val baseline = readRequest(request)
            val channel = FileChannel.open(root.resolve("owner.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
            val lock =
                try {
                    // tryLock returns null when another process holds the lock; an overlap inside
                    // this JVM is handled the same way.
                    channel.tryLock()
                } catch (_: OverlappingFileLockException) {
                    null
                } catch (error: Exception) {
                    channel.close()
                    throw error
                }
            if (lock == null) {
                channel.close()
                Files.writeString(request, UUID.randomUUID().toString())
                return null
            }
            return SingleInstance(channel, lock, request, baseline)
        }

        private fun readRequest(path: Path): String = runCatching {
            // Reads at most 64 bytes; any read error, such as a missing file, yields an empty
            // string.
            Files.newInputStream(path).use { it.readNBytes(64).toString(Charsets.UTF_8) }
        }.getOrDefault("")
    }
}
