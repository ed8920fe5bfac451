/*
 * Runs one quality measurement at a time in a coroutine, publishing progress through state and
 * adding finished runs to a retained history. start launches a lazy job that gets a transport and
 * streams QualityRunner updates into state. When the job ends, it closes the transport, marks the
 * run not running with a stop reason, and stores it in history if it has points. History is saved
 * through saveHistory after each change, with save failures ignored, and is pruned every 30
 * seconds.
 */
package name.dortalio.netmode.core.measure

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class QualityController(
    private val scope: CoroutineScope,
    private val transport: () -> QualityTransport,
    savedHistory: String? = null,
    private val saveHistory: (String) -> Unit = {},
) {
    private val mutableState = MutableStateFlow<QualityRun?>(null)
    val state: StateFlow<QualityRun?> = mutableState.asStateFlow()
    private val historyState = MutableStateFlow(QualityExport.readHistory(savedHistory))
    val history: StateFlow<List<QualityRun>> = historyState.asStateFlow()
    private var job: Job? = null
    private var current: QualityTransport? = null
    // Shared by stop and the job's catch blocks; stop sets it before cancelling, so the
    // cancellation handler keeps it instead of writing "cancelled".
    private var stopReason: String? = null

    init {
        // Loaded history is written back once in exported form.
        if (savedHistory != null) runCatching { saveHistory(QualityExport.history(historyState.value)) }
        // Periodically drop history entries that are no longer retained.
        scope.launch {
            while (isActive) {
                pruneHistory()
                delay(30_000)
            }
        }
    }

    private fun pruneHistory() {
        val next = QualityHistory.retain(historyState.value)
        // An unchanged history causes no save.
        if (next == historyState.value) return
        historyState.value = next
        runCatching { saveHistory(QualityExport.history(next)) }
    }

    fun start(plan: SpeedPlan, seconds: Int, withLoad: Boolean) {
        if (job != null) return
        // Seconds outside 5 through QualityPlans.MAX_SECONDS throw IllegalArgumentException, for
        // example 4.
        require(seconds in 5..QualityPlans.MAX_SECONDS)
        stopReason = null
        // The job is lazy so that job is assigned before the body runs, and the finally block's
        // job = null comes after that assignment.
        job = scope.launch(start = CoroutineStart.LAZY) {
            mutableState.value = null
            var transport: QualityTransport? = null
            try {
                transport = this@QualityController.transport()
                current = transport
                QualityRunner.run(plan, transport, seconds, withLoad) { mutableState.value = it }
            } catch (e: CancellationException) {
                if (stopReason == null) stopReason = "cancelled"
                throw e
            } catch (_: Exception) {
                // Other failures end the run with "measurement_error" rather than propagating.
                stopReason = "measurement_error"
            } finally {
                transport?.close()
                current = null
                // The controller's reason wins; if it is null, the run keeps its own stopReason. A
                // null state stays null.
                mutableState.value = mutableState.value?.copy(
                    running = false,
                    stopReason = stopReason ?: mutableState.value?.stopReason,
                )
                // Runs with no points are left out of history.
                val finished = mutableState.value?.takeIf { it.points.isNotEmpty() }
                if (finished != null) {
                    historyState.value =
                        QualityHistory.retain(listOf(finished) + historyState.value)
                    runCatching { saveHistory(QualityExport.history(historyState.value)) }
                }
                job = null
            }
        }
        // A stop before the body runs cancels the job without running its finally block, so the
        // reference is cleared on completion too; a later run's reference is left alone.
        job?.let { launched -> launched.invokeOnCompletion { if (job === launched) job = null } }
        job?.start()
    }

    fun stop(stopReason: String = "stopped") {
        if (job != null) {
            this.stopReason = stopReason
            job?.cancel()
            // The active transport is closed directly as well as the job being cancelled.
            current?.close()
        }
    }

    fun show(run: QualityRun) {
        // Ignored while a measurement is running, so a live run is not replaced.
        if (job == null) mutableState.value = run
    }

    fun clearHistory() {
        if (job == null) {
            historyState.value = emptyList()
            runCatching { saveHistory("[]") }
        }
    }
}
