package name.dortalio.netmode.core.region

/**
 * A user-defined probe.
 *
 * [tierId] is the tier the probe joins. An empty [tierId] marks the probe as personal: it is
 * kept outside every tier.
 */
data class CustomProbe(
    val id: String,
    val title: String,
    val target: String,
    val tierId: String,
) {
    /**
     * Personal probes go to extraProbes and never join a tier.
     */
    val isPersonal: Boolean get() = tierId.isEmpty()
}
