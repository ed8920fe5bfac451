package name.dortalio.netmode.core.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** Read-only view over a parsed JSON array (mirrors org.json `JSONArray`). */
class JsonList(private val element: JsonArray) {
    /** Number of elements. */
    fun length(): Int = element.size

    /** The element at [index] as text, or [fallback] when absent/null. */
    fun optString(index: Int, fallback: String = ""): String = stringOf(element.getOrNull(index)) ?: fallback

    /** The element at [index] as a nested object, or null when absent / not an object. */
    fun optJSONObject(index: Int): JsonMap? = (element.getOrNull(index) as? JsonObject)?.let(::JsonMap)

    companion object {
        /** Parses [text], which must be a top-level JSON array, into a [JsonList]; throws [IllegalArgumentException] otherwise. */
        fun parse(text: String): JsonList {
            // Malformed text throws SerializationException, an IllegalArgumentException subtype,
            // from the parser; valid JSON that isn't an array fails the cast instead, so both
            // surface as IllegalArgumentException.
            val parsed = Json.parseToJsonElement(text) as? JsonArray
                ?: throw IllegalArgumentException("not a JSON array")
            return JsonList(parsed)
        }
    }
}
