package name.dortalio.netmode.ui.theme

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * The type scale, named for what it renders.
 *
 * Each entry is a `Pair(fontSize, lineHeight)`.
 */
object TypeScale {
  /** 26/32: display. */
  val display = 26.sp to 32.sp

  /** 22/28: display-S. */
  val displayS = 22.sp to 28.sp

  /** 20/26: display-XS. */
  val displayXS = 20.sp to 26.sp

  /** 20/26: app title. Shares its metrics with [displayXS]. */
  val appTitle = 20.sp to 26.sp

  /** 17/22: title. */
  val title = 17.sp to 22.sp

  /** 15/20: body text. */
  val body = 15.sp to 20.sp

  /** 13/18: caption. */
  val caption = 13.sp to 18.sp

  /** 12/16: label. */
  val label = 12.sp to 16.sp

  /** 10/12: the smallest size: nav labels. */
  val nav = 10.sp to 12.sp

  /** The maximum font scale for fixed-geometry elements. */
  const val FIXED_GEOMETRY_MAX_SCALE = 1.30f
}
