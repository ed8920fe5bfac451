/*
 * Declares six PNG drawables, each a lazily built DrawableResource with a "drawable:"-prefixed id
 * and one item whose path sits under the shared prefix MD. The collector at the end puts all six
 * into a caller-supplied map under unprefixed names. Reading each property there forces its lazy
 * build.
 */
package name.dortalio.netmode.ui.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Must match the folder that Res.readBytes and Res.getUri prepend, so that
 * "drawable/home_open.png" resolves to the same file both ways.
 */
private const val MD: String = "composeResources/name.dortalio.netmode.ui.resources/"

/**
 * The empty qualifier set makes the one item serve every configuration; an offset and size of -1
 * take the whole file.
 */
@delegate:ResourceContentHash(-79016112)
@OptIn(InternalResourceApi::class) internal val Res.drawable.home_blackout: DrawableResource by lazy {
      DrawableResource("drawable:home_blackout", setOf(
        ResourceItem(setOf(), "${MD}drawable/home_blackout.png", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-2011672950)
@OptIn(InternalResourceApi::class) internal val Res.drawable.home_gov_only: DrawableResource by lazy {
      DrawableResource("drawable:home_gov_only", setOf(
        ResourceItem(setOf(), "${MD}drawable/home_gov_only.png", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-2023998516)
@OptIn(InternalResourceApi::class) internal val Res.drawable.home_national: DrawableResource by lazy {
      DrawableResource("drawable:home_national", setOf(
        ResourceItem(setOf(), "${MD}drawable/home_national.png", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1855015136)
@OptIn(InternalResourceApi::class) internal val Res.drawable.home_open: DrawableResource by lazy {
      DrawableResource("drawable:home_open", setOf(
        ResourceItem(setOf(), "${MD}drawable/home_open.png", -1, -1),
      ))
    }

@delegate:ResourceContentHash(-1654643834)
@OptIn(InternalResourceApi::class) internal val Res.drawable.home_unknown: DrawableResource by lazy {
      DrawableResource("drawable:home_unknown", setOf(
        ResourceItem(setOf(), "${MD}drawable/home_unknown.png", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1377067806)
@OptIn(InternalResourceApi::class) internal val Res.drawable.home_whitelist: DrawableResource by lazy {
      DrawableResource("drawable:home_whitelist", setOf(
        ResourceItem(setOf(), "${MD}drawable/home_whitelist.png", -1, -1),
      ))
    }

/**
 * put overwrites any existing entry with the same key, so calling this twice on one map still
 * leaves six entries.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("home_blackout", Res.drawable.home_blackout)
  map.put("home_gov_only", Res.drawable.home_gov_only)
  map.put("home_national", Res.drawable.home_national)
  map.put("home_open", Res.drawable.home_open)
  map.put("home_unknown", Res.drawable.home_unknown)
  map.put("home_whitelist", Res.drawable.home_whitelist)
}
