/*
 * Builds a DnsRouteContext for the current desktop network. Active adapters are split into VPN and
 * non-VPN groups, and each group's DNS servers are looked up by lowercased display name in a map
 * from a Windows PowerShell query. Other operating systems get an empty map, so both DNS lists
 * come out empty.
 */
package name.dortalio.netmode.desktop

import java.util.Base64
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import name.dortalio.netmode.core.checks.DnsRouteContext
import name.dortalio.netmode.core.model.TransportState

internal fun DesktopNetwork.dnsContext(): DnsRouteContext {
    val active = adapters.filter { it.active }
    val configured = if (osName.startsWith("Windows")) windowsDnsConfiguration() else emptyMap()
    return DnsRouteContext(
        networkKey = signature,
        vpn = when (transport) {
            TransportState.VPN -> true
            // Null marks the VPN state as unknown rather than absent.
            TransportState.OTHER, TransportState.NONE -> null
            else -> false
        },
        vpnDns = active.filter { it.vpn }.flatMap { configured.dnsForAdapter(it) },
        physicalDns = active.filterNot { it.vpn }.flatMap { configured.dnsForAdapter(it) },
        physicalKey = active
            .filterNot { it.vpn }
            .sortedBy { it.name }
            .joinToString("|") { "${it.name}:${it.addresses.sorted().joinToString(",")}" },
    )
}

// Asks Windows PowerShell for each IP-enabled adapter's DNS servers, one "description<TAB>server,server" line per adapter.
private fun windowsDnsConfiguration(): Map<String, List<String>> = runCatching {
    val powerShellScript = """
        [Console]::OutputEncoding = New-Object System.Text.UTF8Encoding
        Get-WmiObject Win32_NetworkAdapterConfiguration -Filter 'IPEnabled=True' | ForEach-Object {
            [Console]::WriteLine(${'$'}_.Description + [char]9 + [string]::Join(',', [string[]]${'$'}_.DNSServerSearchOrder))
        }
    """.trimIndent()
    val powerShell = "${System.getenv("SystemRoot")}\\System32\\WindowsPowerShell\\v1.0\\powershell.exe"
    // -EncodedCommand takes Base64 of UTF-16LE text, so the script needs no command-line quoting.
    val encodedScript = Base64.getEncoder().encodeToString(powerShellScript.toByteArray(Charsets.UTF_16LE))
    val process = ProcessBuilder(
        powerShell,
        "-NoLogo",
        "-NoProfile",
        "-NonInteractive",
        "-EncodedCommand",
        encodedScript,
    ).redirectError(ProcessBuilder.Redirect.DISCARD).start()

    // Reading stdout on another thread keeps a full pipe from stalling the process before the
    // timeout, and the output is capped at 16,384 characters.
    val reader = CompletableFuture.supplyAsync {
        process.inputStream.bufferedReader().use { it.readText().take(16_384) }
    }
    val completed = try {
        process.waitFor(4, TimeUnit.SECONDS) && process.exitValue() == 0
    } finally {
        // Kills the process if it ran past four seconds.
        if (process.isAlive) process.destroyForcibly()
    }
    val output = try {
        // A timeout or nonzero exit yields an empty map, as does any thrown exception.
        if (completed) reader.get(1, TimeUnit.SECONDS) else return@runCatching emptyMap()
    } finally {
        reader.cancel(true)
    }

    output.lineSequence().mapNotNull { line ->
        val parts = line.split('\t', limit = 2)
        if (parts.size != 2) return@mapNotNull null
        parts[0].trim().lowercase(Locale.ROOT) to parts[1].split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }.toMap()
}.getOrDefault(emptyMap())

/**
 * An adapter missing from the map contributes no servers.
 */
private fun Map<String, List<String>>.dnsForAdapter(adapter: DesktopAdapter): List<String> =
    this[adapter.displayName.lowercase(Locale.ROOT)].orEmpty()
