/*
 * Turns Kotlin values into kotlinx JSON elements for JsonBuilder, and reads elements back as
 * nullable strings, doubles, longs and booleans for JsonMap and JsonList. The readers return null
 * for absent, JSON null or unparseable values, so callers can substitute their fallbacks.
 */
package name.dortalio.netmode.core.json

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

// A small org.json-shaped façade over kotlinx.serialization.json.

/** Coerces [value] into a JSON leaf (or nested builder/object/array). Throws on other types. */
internal fun elementOf(value: Any): JsonElement = when (value) {
    is JsonElement -> value
    is JsonBuilder -> value.toElement()
    is String -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Iterable<*> -> JsonArray(value.map { if (it != null) elementOf(it) else JsonNull })
    else -> throw IllegalArgumentException("unsupported JSON value: ${value::class.simpleName}")
}

/**
 * Primitives yield their unquoted content, so the number 3 gives "3", while objects and arrays
 * come back as their JSON text.
 */
internal fun stringOf(value: JsonElement?): String? =
    if (value == null || value == JsonNull) null else (value as? JsonPrimitive)?.content ?: value.toString()

internal fun numberOf(value: JsonElement?): Double? {
    val p = value as? JsonPrimitive ?: return null
    // JsonNull passes the JsonPrimitive cast, so it is rejected here.
    if (p is JsonNull) return null
    // Numeric strings count too, so " 42 " gives 42.0.
    return p.content.trim().toDoubleOrNull()
}

internal fun longOf(value: JsonElement?): Long? {
    val p = value as? JsonPrimitive ?: return null
    if (p is JsonNull) return null
    val s = p.content.trim()
    // The exact long parse comes first so large integers keep full precision; "3.9" falls through
    // to the double parse and truncates to 3.
    return s.toLongOrNull() ?: s.toDoubleOrNull()?.toLong()
}

internal fun booleanOf(value: JsonElement?): Boolean? {
    val p = value as? JsonPrimitive ?: return null
    if (p is JsonNull) return null
    // The text is lowercased first, so the string "TRUE" also gives true, while "1" gives null.
    return when (p.content.lowercase()) {
        "true" -> true
        "false" -> false
        else -> null
    }
}
