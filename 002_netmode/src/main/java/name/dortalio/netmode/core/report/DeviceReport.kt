/*
 * Holds an immutable snapshot of the app build, the device, locale and time zone, plus one entry
 * per SIM slot. It has no logic beyond the generated data-class members. The trailing optional
 * fields default to null or an empty list, so callers may omit them.
 */
package name.dortalio.netmode.core.report

data class DeviceReport(
    val appVersion: String,
    val versionCode: Long,
    val debug: Boolean,
    val manufacturer: String?,
    val model: String?,
    val androidRelease: String?,
    val sdkInt: Int,
    val abis: List<String>,
    val locale: String?,
    val timezone: String?,
    val simSlots: List<SimSlot>,
    /** Optional note about an APN attempt. */
    val apnAttemptNote: String?,
    /** Optional extra Wi-Fi line. */
    val wifiExtra: String? = null,
    /** Plain-language technical lines. */
    val technicalLines: List<String> = emptyList(),
) {
    /**
     * Describes a single SIM slot. isRoaming is nullable while isDataSim is not, so an unknown
     * roaming state stays distinct from false.
     */
    data class SimSlot(
        val slotIndex: Int,
        val carrierName: String?,
        val mcc: String?,
        val mnc: String?,
        val isDataSim: Boolean,
        val isRoaming: Boolean?,
    )
}
