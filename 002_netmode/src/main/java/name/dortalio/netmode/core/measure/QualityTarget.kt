package name.dortalio.netmode.core.measure

import kotlinx.serialization.Serializable

/** Цель проверки доступности `host:port`. */
@Serializable
data class QualityTarget(
    val title: String,
    val host: String,
    val port: Int = 443,
)
