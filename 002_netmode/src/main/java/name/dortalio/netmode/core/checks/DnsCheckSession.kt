/*
 * Gates DNS checks and keeps non-VPN resolvers per physical network as baselines; begin marks a
 * check running, and finish must follow to clear it.
 */
package name.dortalio.netmode.core.checks

import java.util.LinkedHashMap

class DnsCheckSession {
    private var key: String? = null
    private var attemptedAt = 0L
    private var running = false
    private val baseline = LinkedHashMap<String, List<SeenResolver>>()

    @Synchronized
    fun begin(context: DnsRouteContext, now: Long, force: Boolean = false): DnsRouteContext? {
        if (!DnsCheckSchedule.due(key, context.networkKey, attemptedAt, now, running, force)) return null
        key = context.networkKey
        attemptedAt = now
        running = true
        // Attaches the resolvers last recorded off VPN for this physical network, or an empty
        // list.
        return context.copy(baseline = baseline[context.physicalKey].orEmpty())
    }

    @Synchronized
    fun finish(result: DnsCheckResult?) {
        running = false
        if (result?.context?.vpn == false && result.resolvers.isNotEmpty()) {
            baseline[result.context.physicalKey] = result.resolvers
            // Keeps at most four entries by evicting the oldest inserted key.
            while (baseline.size > 4) baseline.remove(baseline.keys.first())
        }
    }
}
