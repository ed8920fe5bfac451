package name.dortalio.netmode.core.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/** Read-only view over a parsed JSON object (mirrors the read side of org.json `JSONObject`). */
class JsonMap(private val element: JsonObject) {
    /** True when [key] is present (even if its value is JSON null). */
    fun has(key: String): Boolean = element.containsKey(key)

    /** The object's top-level keys. */
    fun keys(): Set<String> = element.keys

    /** True when [key] is absent or explicitly JSON null. */
    fun isNull(key: String): Boolean = element[key] == null || element[key] is JsonNull

    /** The string value at [key] (numbers/booleans render as their text), or [fallback] when absent/null. */
    fun optString(key: String, fallback: String = ""): String = stringOf(element[key]) ?: fallback

    /** The integer at [key], truncating a numeric value, or [fallback] when absent/non-numeric. */
    fun optInt(key: String, fallback: Int = 0): Int = numberOf(element[key])?.toInt() ?: fallback

    /** The long at [key], truncating a numeric value, or [fallback] when absent/non-numeric. */
    fun optLong(key: String, fallback: Long = 0L): Long = longOf(element[key]) ?: fallback

    /** The double at [key], or [fallback] when absent/non-numeric (NaN by default, like `org.json`). */
    fun optDouble(key: String, fallback: Double = Double.NaN): Double = numberOf(element[key]) ?: fallback

    /** The boolean at [key] (a primitive reading true/false in any case), or [fallback]. */
    fun optBoolean(key: String, fallback: Boolean = false): Boolean = booleanOf(element[key]) ?: fallback

    /** The nested object at [key], or null when absent / not an object. */
    fun optJSONObject(key: String): JsonMap? = (element[key] as? JsonObject)?.let(::JsonMap)

    /** The nested array at [key], or null when absent / not an array. */
    fun optJSONArray(key: String): JsonList? = (element[key] as? JsonArray)?.let(::JsonList)

    /** The long at [key]; throws [IllegalArgumentException] when the key is missing or not a number. */
    fun getLong(key: String): Long =
        longOf(element[key]) ?: throw IllegalArgumentException("$key is not a number")

    /**
     * Numeric getters also accept quoted numbers such as "42", since they read a primitive's
     * content whether or not it was a string.
     */
    companion object {
        /** Parses [text], which must be a top-level JSON object, into a [JsonMap]; throws [IllegalArgumentException] otherwise. */
        fun parse(text: String): JsonMap {
            // Malformed text throws SerializationException, an IllegalArgumentException subtype,
            // from the parser; an array or bare value parses but fails the cast, so callers see
            // one exception type either way.
            val parsed = Json.parseToJsonElement(text) as? JsonObject
                ?: throw IllegalArgumentException("not a JSON object")
            // Nested lookups wrap subtrees of this parsed element, so optJSONObject and
            // optJSONArray never parse text again.
            return JsonMap(parsed)
        }
    }
}
