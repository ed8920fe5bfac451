/*
 * Outcome of one named transfer: its throughput, optional error text and optional segment tag.
 */
package name.dortalio.netmode.core.measure

data class TransferResult(
    val title: String,
    val throughput: Throughput?,
    val error: String? = null,
    val segment: SpeedSegment? = null,
)
