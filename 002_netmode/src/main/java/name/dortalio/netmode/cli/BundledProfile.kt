/*
 * Loads a region profile bundled as a classpath resource, parses it, applies the requested probe
 * set as a preset override and checks the resulting probes. It returns the profile together with a
 * SHA-256 hex digest of the resource file.
 */
package name.dortalio.netmode.cli

import java.security.MessageDigest

import name.dortalio.netmode.core.model.ProbeSet
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.core.region.ProfileCustomizer
import name.dortalio.netmode.core.region.ProfileOverrides
import name.dortalio.netmode.core.region.RegionProfileParser

data class BundledProfile(val profile: RegionProfile, val hash: String) {
    companion object {
        fun load(id: String, set: ProbeSet): BundledProfile {
            // A missing resource under /regions becomes IllegalArgumentException; use closes the
            // stream once it has been read.
            val bytes = BundledProfile::class.java.getResourceAsStream("/regions/$id.json")
                ?.use { it.readBytes() }
                ?: throw IllegalArgumentException("Unknown bundled profile")
            val text = bytes.toString(Charsets.UTF_8)
            val profile = ProfileCustomizer.apply(
                RegionProfileParser.parse(text), ProfileOverrides(preset = set),
            )
            require(profile.allProbes.isNotEmpty()) { "Empty probe set" }
            // Probe ids must be unique: ids a, b, a give 2 distinct values against 3 probes, so
            // loading fails.
            require(profile.allProbes.map { it.id }.distinct().size == profile.allProbes.size) { "Duplicate probe id" }
            // Hash of the raw resource bytes, as lowercase hex
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            // The digest is taken over the file as shipped, so the chosen probe set does not
            // change the hash.
            return BundledProfile(profile, digest.joinToString("") { "%02x".format(it) })
        }
    }
}
