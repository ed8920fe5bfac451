package name.dortalio.netmode.desktop

import java.net.URI
import name.dortalio.netmode.core.json.JsonList
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.core.region.CustomProbe
import name.dortalio.netmode.core.region.ProfileCustomizer
import name.dortalio.netmode.core.region.ProfileOverrides

/**
 * The address typed for a personal site as a probe target: "example.com" and
 * "https://Example.com/page" both give "https://example.com/". Null when it names no host.
 */
fun normalizePersonalTarget(text: String): String? {
    val trimmed = text.trim()
    val uri = runCatching { URI(if ("://" in trimmed) trimmed else "https://$trimmed") }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase()?.takeIf { it == "https" || it == "http" } ?: return null
    // A host needs a dot, so a single word is refused.
    val host = uri.host?.lowercase()?.takeIf { '.' in it } ?: return null
    val port = if (uri.port == -1) "" else ":${uri.port}"
    return "$scheme://$host$port/"
}

/** Personal sites as saved by [DesktopStore.saveSettings]; a missing or unreadable value gives none. */
fun readPersonalSites(text: String?): List<CustomProbe> {
    val list = text?.let { runCatching { JsonList.parse(it) }.getOrNull() } ?: return emptyList()
    return (0 until list.length()).mapNotNull { index ->
        list.optJSONObject(index)?.let { CustomProbe(it.optString("id"), it.optString("title"), it.optString("target"), "") }
    }
}

/** The profile a check runs: the chosen probe set, with the personal sites added. */
fun personalProfile(profile: RegionProfile, settings: DesktopSettings): RegionProfile =
    ProfileCustomizer.apply(profile, ProfileOverrides(customProbes = settings.personalSites, preset = settings.probeSet))
