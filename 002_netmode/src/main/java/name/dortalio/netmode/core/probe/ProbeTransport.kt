package name.dortalio.netmode.core.probe

import name.dortalio.netmode.core.model.ProbeResult
import name.dortalio.netmode.core.model.ProbeSpec

/** Probes one target; [ProbeEngine] runs a batch of them over this port. */
interface ProbeTransport {
    suspend fun probe(spec: ProbeSpec, config: ProbeConfig): ProbeResult
}
