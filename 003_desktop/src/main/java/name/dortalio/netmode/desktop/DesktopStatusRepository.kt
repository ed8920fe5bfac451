/*
 * Runs desktop network checks and publishes their results through a state flow. A background loop
 * started by start polls every three seconds and runs a check when the network signature changes
 * or the configured interval has passed; refresh, addPersonalSite and removePersonalSite request
 * extra runs. Each run goes through refreshLocked under a mutex: it probes, classifies the results
 * into a verdict, appends transport and mode change events to the store and updates the state.
 * Settings changes reach the flow at once and are saved in the background, while speed and tech
 * checks run separately under their own flags.
 */
package name.dortalio.netmode.desktop

import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import name.dortalio.netmode.core.classify.CategoryStatus
import name.dortalio.netmode.core.classify.ModeClassifier
import name.dortalio.netmode.core.model.EventType
import name.dortalio.netmode.core.model.NetEvent
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.core.model.TransportState
import name.dortalio.netmode.core.probe.JvmProbePlatform
import name.dortalio.netmode.core.probe.ProbeEngine
import name.dortalio.netmode.core.probe.ProbeTransport
import name.dortalio.netmode.core.region.CustomProbe
import name.dortalio.netmode.core.region.RegionProfileParser

/** Оркестратор десктопного набора обнаружения: автоматическая проверка, журнал, настройки и ручные прогоны. */
public class DesktopStatusRepository(
  public val profile: RegionProfile,
  private val store: DesktopStore,
  transport: ProbeTransport,
  private val readNetwork: () -> DesktopNetwork,
  private val clock: () -> Long,
) {
  /**
   * SupervisorJob keeps one failing child coroutine from cancelling the polling loop or the other
   * jobs.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Serializes refresh runs and journal clearing, so events and checks are never rebuilt from a
   * snapshot another run has replaced.
   */
  private val lock = Mutex()
  private val settingsLock = Mutex()
  private val started = AtomicBoolean()
  /**
   * Shared by refresh and refreshNow, so a request that arrives during a run is dropped rather
   * than queued.
   */
  private val refreshing = AtomicBoolean()
  private val speedActive = AtomicBoolean()
  private val techActive = AtomicBoolean()
  private val engine = ProbeEngine(transport)
  private val classifier = ModeClassifier()
  /**
   * Loaded synchronously, so the state flow starts out holding the persisted settings, journal and
   * checks.
   */
  private val mutableState = MutableStateFlow(store.load())
  public val state: StateFlow<DesktopStatus> = mutableState.asStateFlow()

  public constructor(profile: RegionProfile, store: DesktopStore = DesktopStore()) : this(
    profile = profile,
    store = store,
    transport = JvmProbePlatform.transport(),
    readNetwork = { DesktopNetwork.read(false) },
    clock = System::currentTimeMillis,
  )

  public fun start() {
    // A second call returns without launching another loop.
    if (!started.compareAndSet(false, true)) return
    scope.launch {
      refreshNow()
      var signature = networkSignature()
      var lastRefresh = clock()
      while (true) {
        delay(3_000)
        val settings = mutableState.value.settings
        // With onNetworkChange off the network is not read and the old signature is kept, so
        // turning it back on compares against the last signature seen.
        val currentSignature = if (settings.onNetworkChange) networkSignature() else signature
        val networkChanged = settings.onNetworkChange && currentSignature != signature
        // With intervalMinutes = 15 the threshold is 900000 ms; because of the 3 s tick the run
        // can start up to 3 s late. With 0 a run is due on every tick.
        val automaticDue = clock() - lastRefresh >= settings.intervalMinutes.toLong() * 60_000L
        if (networkChanged || automaticDue) {
          signature = currentSignature
          refreshNow()
          lastRefresh = clock()
        }
      }
    }
  }

  public fun refresh() {
    if (!refreshing.compareAndSet(false, true)) return
    // invokeOnCompletion clears the flag even when the job is cancelled or fails.
    scope.launch { lock.withLock { refreshLocked() } }.invokeOnCompletion { refreshing.set(false) }
  }

  public fun updateSettings(change: (DesktopSettings) -> DesktopSettings) {
    // update may call change more than once under contention, so change must not depend on being
    // called exactly once.
    mutableState.update { it.copy(settings = change(it.settings)) }
    // Saves the current state rather than the value computed above, so saves that overlap still
    // write the newest settings.
    scope.launch { settingsLock.withLock { store.saveSettings(mutableState.value.settings) } }
  }

  public fun clearJournal() {
    scope.launch {
      lock.withLock {
        store.clearJournal()
        mutableState.update { it.copy(events = emptyList(), checks = emptyMap()) }
      }
    }
  }

  public fun addPersonalSite(target: String) {
    // Input that fails normalization is ignored silently.
    val normalized = normalizePersonalTarget(target) ?: return
    updateSettings { settings ->
      if (settings.personalSites.any { it.target == normalized }) {
        settings
      } else {
        val domain = normalized.substringAfter("://").trimEnd('/')
        settings.copy(personalSites = settings.personalSites + CustomProbe("custom_${UUID.randomUUID()}", domain, normalized, ""))
      }
    }
    refresh()
  }

  public fun removePersonalSite(id: String) {
    updateSettings { it.copy(personalSites = it.personalSites.filterNot { site -> site.id == id }) }
    refresh()
  }

  public fun measureSpeed() {
    if (!speedActive.compareAndSet(false, true)) return
    mutableState.update { it.copy(speedRunning = true, error = null) }
    scope.launch {
      try {
        val result = DesktopSpeedTester().run(profile.getEffectiveSpeedPlan())
        mutableState.update { it.copy(speedRunning = false, speed = result) }
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        mutableState.update { it.copy(speedRunning = false, error = error.message ?: error::class.java.simpleName) }
      }
    }.invokeOnCompletion { speedActive.set(false) }
  }

  public fun runTechChecks() {
    if (!techActive.compareAndSet(false, true)) return
    mutableState.update { it.copy(techRunning = true, error = null) }
    scope.launch {
      try {
        val result = DesktopTechChecker().run()
        mutableState.update { it.copy(techRunning = false, tech = result) }
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        mutableState.update { it.copy(techRunning = false, error = error.message ?: error::class.java.simpleName) }
      }
    }.invokeOnCompletion { techActive.set(false) }
  }

  private suspend fun refreshNow() {
    // When a manual refresh holds the flag, this run is skipped, but the loop still resets
    // lastRefresh.
    if (!refreshing.compareAndSet(false, true)) return
    try {
      lock.withLock { refreshLocked() }
    } finally {
      refreshing.set(false)
    }
  }

  private suspend fun refreshLocked() {
    mutableState.update { it.copy(checking = true, error = null) }
    val started = clock()
    try {
      // Personal sites are merged once, so changes to settings during the probe run do not affect
      // this run.
      val snapshotProfile = personalProfile(profile, mutableState.value.settings)
      val enabledProbeIds = snapshotProfile.allProbes.mapTo(mutableSetOf()) { it.id }
      val network = readNetwork()
      // With no transport nothing is probed, but the classifier still produces a verdict from
      // empty results.
      val results = if (network.transport == TransportState.NONE) {
        emptyList()
      } else {
        // The captive probe is added and deduplicated by id, then split back out below.
        engine.run((snapshotProfile.allProbes + listOfNotNull(profile.captiveProbe)).distinctBy { it.id })
      }
      val captive = profile.captiveProbe
      val regionResults = results.filterNot { it.spec.id == captive?.id }
      val captiveResult = results.firstOrNull { it.spec.id == captive?.id }
      val checkedAt = clock()
      val verdict = classifier.classify(snapshotProfile, network.transport, regionResults, captiveResult, checkedAt, checkedAt - started)
      val before = mutableState.value
      val newEvents = buildList {
        // After a restart there may be no verdict, so the last recorded TRANSPORT event serves as
        // the previous value.
        val previousTransport = before.verdict?.transport?.id ?: before.events.lastOrNull { it.type == EventType.TRANSPORT }?.value
        if (previousTransport != verdict.transport.id) {
          add(NetEvent(verdict.checkedAt, EventType.TRANSPORT, verdict.transport.id))
        }
        // A MODE event is also written when the journal has none, for example right after
        // clearJournal.
        if (before.mode != verdict.mode || before.events.none { it.type == EventType.MODE }) {
          add(NetEvent(verdict.checkedAt, EventType.MODE, verdict.mode.id))
        }
      }
      // The store is written before the state is published.
      store.append(verdict, newEvents)
      mutableState.update { current ->
        current.copy(
          mode = verdict.mode,
          verdict = verdict,
          categories = CategoryStatus.of(profile, verdict, enabledProbeIds),
          events = (before.events + newEvents).takeLast(DesktopStore.MAX_EVENTS),
          checks = if (newEvents.isEmpty()) before.checks else (before.checks + (verdict.checkedAt to verdict)).toList().takeLast(DesktopStore.MAX_CHECKS).toMap(),
          checking = false,
        )
      }
    } catch (error: CancellationException) {
      // Rethrown so that cancellation by close ends the coroutine instead of being shown as an
      // error.
      throw error
    } catch (error: Exception) {
      // Falls back to the exception class name when there is no message.
      mutableState.update { it.copy(checking = false, error = error.message ?: error::class.java.simpleName) }
    }
  }

  public fun close() {
    scope.cancel()
  }

  private fun networkSignature(): String = readNetwork().signature

  public companion object {
    /**
     * Reads the bundled profile from the classpath and throws IllegalStateException when the
     * resource is missing.
     */
    public fun loadProfile(): RegionProfile =
      DesktopStatusRepository::class.java.getResourceAsStream("/regions/ru.json")
        ?.bufferedReader()
        ?.use { RegionProfileParser.parse(it.readText()) }
        ?: error("Профиль regions/ru.json не включён в сборку")
  }
}
