/*
 * Turns a JSON catalog of region profiles into a RegionIndex and rejects catalogs that break its
 * rules. Items of the "profiles" array are mapped to RegionEntry values, and the whole list is
 * then checked as one unit. Any failure leaves as RegionProfileException: ones raised here pass
 * through unchanged, and any other throwable is wrapped with it as the cause.
 */
package name.dortalio.netmode.core.region

import java.util.Locale
import name.dortalio.netmode.core.json.JsonList
import name.dortalio.netmode.core.json.JsonMap
import name.dortalio.netmode.core.model.LocalizedText

object RegionIndexParser {
    fun parse(json: String): RegionIndex {
        try {
            val root = JsonMap.parse(json)
            val array = root.optJSONArray("profiles")
                ?: throw RegionProfileException("В каталоге профилей нет списка profiles")
            // Array items that are not objects are skipped, and so are entries whose id or file is
            // blank. A missing title falls back to the id.
            val entries = (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                RegionEntry(
                    id = item.optString("id"),
                    file = item.optString("file"),
                    title = item.optString("title", item.optString("id")),
                    mcc = item.optJSONArray("mcc")?.let { mcc ->
                        (0 until mcc.length()).map { mccIndex -> mcc.optString(mccIndex) }
                    } ?: emptyList(),
                    locales = item.optJSONArray("locales")?.let { locales ->
                        (0 until locales.length()).map { localeIndex ->
                            locales.optString(localeIndex).lowercase(Locale.ROOT)
                        }
                    } ?: emptyList(),
                    titleTexts = item.optJSONObject("titleTexts")?.let { texts ->
                        LocalizedText(texts.keys().associateWith { key -> texts.optString(key) })
                    },
                    experimental = item.optBoolean("experimental")
                )
            }.filter { it.id.isNotBlank() && it.file.isNotBlank() }
            if (entries.isEmpty()) throw RegionProfileException("Каталог профилей пуст")
            // This runs after the empty check, so first() always has an entry here.
            val defaultProfile = root.optString("defaultProfile", entries.first().id)
            // The default profile must exist; ids, files and MCC codes must be unique,
            // files must live under regions/ and MCC codes must be three digits.
            val hasDefault = entries.any { it.id == defaultProfile }
            // Each value is counted across the whole list, so ids [a, b, a] fail because "a"
            // counts 2.
            val uniqueIds = entries.map { it.id }.all { id -> entries.count { it.id == id } == 1 }
            val uniqueFiles = entries.map { it.file }.all { file -> entries.count { it.file == file } == 1 }
            // matches needs the whole string to fit, so "regions/ru.json" passes but
            // "regions/x/ru.json" and "regions/ru2.json" fail.
            val filesResolve = entries.all { it.file.matches(Regex("regions/[A-Za-z]+\\.json")) }
            val uniqueMccCodes = entries.flatMap { it.mcc }.all { code -> entries.flatMap { it.mcc }.count { it == code } == 1 }
            // An entry with no MCC codes passes the three-digit check, because all() on an empty
            // list is true.
            if (!hasDefault || !uniqueIds || !uniqueFiles || !filesResolve ||
                entries.any { it.mcc.all { code -> code.matches(Regex("[0-9]{3}")) }.not() } ||
                !uniqueMccCodes
            ) throw RegionProfileException("Некорректный каталог профилей")
            return RegionIndex(defaultProfile, entries)
        } catch (error: RegionProfileException) {
            // Rethrown directly so the catch below does not replace its specific message.
            throw error
        } catch (error: Throwable) {
            throw RegionProfileException("Не удалось разобрать каталог профилей", error)
        }
    }
}
