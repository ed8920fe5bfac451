/*
 * Immutable value that describes one probe and the target it checks.
 */
package name.dortalio.netmode.core.model

/**
 * Only id, title and target are required; kind defaults to HTTPS and set to MIN.
 */
data class ProbeSpec(
    val id: String,
    val title: String,
    val target: String,
    val kind: ProbeKind = ProbeKind.HTTPS,
    val expectStatus: Int? = null,
    val set: ProbeSet = ProbeSet.MIN,
    val formerIds: List<String> = emptyList(),
    val category: String? = null,
)
