@file:JvmName("OptionsKt")

package name.dortalio.netmode.cli

import java.net.URI
import java.util.Properties

import name.dortalio.netmode.core.model.ProbeKind
import name.dortalio.netmode.core.model.ProbeSpec

/**
 * DNS targets are bare host names. Other kinds are URIs and must carry a host.
 */
internal fun ProbeSpec.targetHost(): String = if (kind == ProbeKind.DNS) target else requireNotNull(URI(target).host)

/**
 * Read once, on first access. Throws if the bundled resource is absent.
 */
internal val cliVersion: String by lazy { Properties().apply { requireNotNull(BundledProfile::class.java.getResourceAsStream("/netmode-cli.properties")).use(::load) }.getProperty("version") }
