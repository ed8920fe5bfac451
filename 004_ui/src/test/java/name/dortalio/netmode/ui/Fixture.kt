@file:OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)

package name.dortalio.netmode.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.runDesktopComposeUiTest
import kotlin.test.assertTrue
import name.dortalio.netmode.core.classify.CategoryStatus
import name.dortalio.netmode.core.classify.ModeClassifier
import name.dortalio.netmode.core.measure.SpeedResult
import name.dortalio.netmode.core.measure.SpeedSegment
import name.dortalio.netmode.core.measure.Throughput
import name.dortalio.netmode.core.measure.TransferResult
import name.dortalio.netmode.core.model.CellularInfo
import name.dortalio.netmode.core.model.ConnectionInfo
import name.dortalio.netmode.core.model.EventType
import name.dortalio.netmode.core.model.ModeSpan
import name.dortalio.netmode.core.model.NetEvent
import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.model.ProbeOutcome
import name.dortalio.netmode.core.model.ProbeResult
import name.dortalio.netmode.core.model.TransportState
import name.dortalio.netmode.core.region.RegionProfileParser
import name.dortalio.netmode.ui.mode.StatusInput
import name.dortalio.netmode.ui.theme.NetModeColors

/** A four-tier profile; gov and whitelist answer, national resets TLS, open times out: WHITELIST. */
val PROFILE = RegionProfileParser.parse(
    """{"schemaVersion": 5, "id": "t", "categories": [
      {"id": "gov", "title": "Госуслуги", "icon": "gov"}, {"id": "local", "title": "Рунет", "icon": "local"},
      {"id": "foreign", "title": "Зарубежные", "icon": "foreign"}],
    "tiers": [
      {"id": "gov", "mode": "gov_only", "probes": [{"id": "g", "title": "Гос", "target": "https://g.test/", "category": "gov"}]},
      {"id": "wl", "mode": "whitelist", "probes": [{"id": "w", "title": "Белый", "target": "https://w.test/", "category": "local"}]},
      {"id": "nat", "mode": "national", "probes": [{"id": "n", "title": "Нац", "target": "https://n.test/", "category": "local"}]},
      {"id": "open", "mode": "open", "probes": [{"id": "f", "title": "Заруб", "target": "https://f.test/", "category": "foreign"}]}]}""",
)

val NOW = System.currentTimeMillis()
private val OUTCOMES = mapOf("g" to ProbeOutcome.REACHABLE, "w" to ProbeOutcome.REACHABLE,
    "n" to ProbeOutcome.TLS_RESET, "f" to ProbeOutcome.TIMEOUT)
val CELL = ConnectionInfo(TransportState.CELLULAR, cellular = CellularInfo(operator = "МТС", radio = "LTE", slotIndex = 0))
val VERDICT = ModeClassifier().classify(
    PROFILE, TransportState.CELLULAR,
    PROFILE.tiers.flatMap { it.probes }.map { ProbeResult(it, OUTCOMES.getValue(it.id), latencyMs = 40) },
    checkedAt = NOW,
).copy(connection = CELL)
val CATEGORIES = CategoryStatus.of(PROFILE, VERDICT)
val INPUT = StatusInput(VERDICT.mode, VERDICT, false, NOW, CATEGORIES)
val EVENTS = listOf(
    NetEvent(NOW - 1000, EventType.MODE, "open", connection = CELL),
    NetEvent(NOW, EventType.MODE, "whitelist", connection = CELL),
    NetEvent(NOW - 500, EventType.TRANSPORT, "wifi"),
)
val SPANS = listOf(ModeSpan(NetworkMode.OPEN, NOW - 4000, NOW - 3000), ModeSpan(NetworkMode.WHITELIST, NOW - 3000, NOW))
val SPEED = SpeedResult(NOW, 1000, emptyList(), null,
    listOf(TransferResult("cdn", Throughput(2_500_000, 1000), segment = SpeedSegment.CDN)), null, 2_500_000)
val COLORS = NetModeColors.Light

/** Renders [content] on an offscreen scene of [width]×[height] dp, then runs [check]. */
fun render(width: Int = 480, height: Int = 1200, content: @Composable () -> Unit, check: ComposeUiTest.() -> Unit = {}) =
    runDesktopComposeUiTest(width, height) { setContent(content); check() }

/** Some node shows [text] as text or spoken description. */
fun ComposeUiTest.shows(text: String) = assertTrue(
    onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true), useUnmergedTree = true)
        .fetchSemanticsNodes().isNotEmpty(),
    "nothing shows \"$text\"",
)
