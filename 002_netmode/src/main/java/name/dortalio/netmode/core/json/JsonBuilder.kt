package name.dortalio.netmode.core.json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Incremental builder of a JSON object. Values may be Kotlin primitives, nested
 * builders/objects/arrays, or `null` (removes the key in [put], ignored by [putOpt]).
 *
 * Plain-mutable: [put] overwrites an existing key but keeps its original position.
 */
class JsonBuilder {
    /**
     * Insertion-ordered, so rendered keys follow first put; a key removed by a null put and then
     * set again moves to the end.
     */
    private val fields = LinkedHashMap<String, JsonElement>()

    /** Sets [key] to the JSON form of [value]; overwrites wherever the key was first seen. A null [value] removes the key. */
    fun put(key: String, value: Any?): JsonBuilder {
        if (value == null) fields.remove(key) else fields[key] = elementOf(value)
        return this
    }

    /** Sets [key] only when [value] is non-null. */
    fun putOpt(key: String, value: Any?): JsonBuilder {
        // Unlike put, a null value here leaves any existing entry untouched.
        if (value != null) fields[key] = elementOf(value)
        return this
    }

    /** Renders the built object, as a copy that later puts leave unchanged. */
    fun toElement(): JsonObject = JsonObject(fields.toMap())

    override fun toString(): String = toElement().toString()
}
