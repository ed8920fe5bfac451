/*
 * Holds cellular operator, radio, signal, network code and roaming details; every field is
 * nullable and defaults to null.
 */
package name.dortalio.netmode.core.model

data class CellularInfo(
    val operator: String? = null,
    val slotIndex: Int? = null,
    val subscriptionId: Int? = null,
    val radio: String? = null,
    val signalDbm: Int? = null,
    val signalLevel: Int? = null,
    val mcc: String? = null,
    val mnc: String? = null,
    val roaming: Boolean? = null,
)
