/*
 * Turns a command-line array into an immutable Options value for the probe or watch command, plus
 * two helpers used alongside it. parse validates everything up front: the command word, the
 * option-value pairs, allowed and unique names, and the range of every value. Missing options fall
 * back to the same defaults as the constructor. Any invalid input throws IllegalArgumentException
 * or IllegalStateException.
 */
package name.dortalio.netmode.cli

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.Properties

import name.dortalio.netmode.core.model.ProbeKind
import name.dortalio.netmode.core.model.ProbeSet
import name.dortalio.netmode.core.model.ProbeSpec

internal data class Options(val command: String, val profile: String = "ru", val probeSet: ProbeSet = ProbeSet.MAX, val provider: String, val intervalSeconds: Long = 300, val initialDelaySeconds: Long = 0, val metricsBind: InetSocketAddress? = null, val phaseSeconds: Long? = null) {
    companion object {
        fun parse(args: Array<String>): Options {
            // The first argument must be exactly probe or watch, and an empty array is rejected
            // here.
            val command = args.takeIf { it.isNotEmpty() }?.get(0)?.takeIf { it in setOf("probe", "watch") }
                ?: throw IllegalArgumentException("Expected probe or watch")
            // Options after the command must come in name/value pairs, so "watch --provider" (size
            // 2, remainder 1) fails.
            require((args.size - 1) % 2 == 0) { "Each option requires a value" }
            val options = args.drop(1).chunked(2)
            val allowed = setOf("--profile", "--probe-set", "--provider", "--interval-seconds", "--initial-delay-seconds", "--metrics-bind", "--phase-seconds")
            require(options.all { it[0] in allowed }) { "Unknown option" }
            require(options.map { it[0] }.distinct().size == options.size) { "Duplicate option" }
            val byName = options.associate { it[0] to it[1] }
            val provider = byName["--provider"] ?: error("--provider is required")
            require(provider in setOf("bisv", "beeline", "lte")) { "Provider must be bisv, beeline or lte" }
            require(Regex("[a-zA-Z][a-zA-Z0-9_-]{0,31}").matches(byName["--profile"] ?: "ru")) { "Invalid profile id" }
            // The value is matched case-sensitively against ProbeSet entry names, so "max" is
            // rejected.
            val probeSet = byName["--probe-set"]?.let { value -> ProbeSet.entries.firstOrNull { it.name == value } ?: error("Probe set must be MIN, MID or MAX") } ?: ProbeSet.MAX
            val metricsBind = byName["--metrics-bind"]?.let { value ->
                val parts = value.split(':')
                require(parts.size == 2 && Regex("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+").matches(parts[0])) { "Metrics bind must be IPv4:port" }
                val port = parts[1].toIntOrNull() ?: error("Invalid metrics port")
                require(port in 1..65535) { "Invalid metrics port" }
                val ip = parts[0].split('.').map { it.toIntOrNull() ?: -1 }
                require(ip.all { it in 0..255 }) { "Invalid metrics address" }
                InetSocketAddress(InetAddress.getByAddress(ip.map { it.toByte() }.toByteArray()), port)
            }
            fun seconds(name: String, default: Long, minimum: Long): Long {
                // An absent option takes the default, while a present but non-numeric one is an
                // error; the default is range-checked too.
                val value = byName[name]?.toLongOrNull() ?: if (name in byName) error("Invalid $name") else default
                require(value in minimum..86_400) { "$name out of range" }
                return value
            }
            val interval = seconds("--interval-seconds", 300, 1)
            val phase = byName["--phase-seconds"]?.toLongOrNull() ?: if ("--phase-seconds" in byName) error("Invalid --phase-seconds") else null
            // Since && binds tighter than ||, a phase is only allowed with watch, with interval
            // 300 accepting 0 to 299.
            require(phase == null || command == "watch" && phase in 0 until interval) { "Phase requires watch and 0 <= phase < interval" }
            return Options(command, byName["--profile"] ?: "ru", probeSet, provider, interval, seconds("--initial-delay-seconds", 0, 0), metricsBind, phase)
        }
    }
}

/**
 * DNS probes carry a bare host as their target, and other kinds parse it as a URI; a URI without a
 * host throws.
 */
internal fun ProbeSpec.targetHost(): String = if (kind == ProbeKind.DNS) target else requireNotNull(URI(target).host)

/**
 * Loaded from the classpath on first access and cached afterwards; it fails if the resource is
 * missing.
 */
internal val cliVersion: String by lazy { Properties().apply { requireNotNull(BundledProfile::class.java.getResourceAsStream("/netmode-cli.properties")).use(::load) }.getProperty("version") }
