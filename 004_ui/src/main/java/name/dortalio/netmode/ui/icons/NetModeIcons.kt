/*
 * Defines the app's glyphs as monochrome vector images for Compose. Each public property is a
 * lazily initialised ImageVector made by the private icon helper, whose builder block adds one or
 * more paths. addPathNodes parses each path from SVG-style command strings, and each path is
 * either filled or stroked with the shared black brush. Paths inside one glyph are drawn in the
 * order they are added, so a later path paints over an earlier one. The glyphs fall into
 * connectivity-state, category, navigation and action groups, and none of them depends on another.
 */
package name.dortalio.netmode.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * The app's icon set as hand-built vector images. Every glyph is drawn in black [INK] on a 24×24
 * viewport, either filled or stroked, and is built lazily on first access.
 */
object NetModeIcons {

    /**
     * Every fill and stroke uses this one opaque brush, so changing it recolours every glyph at
     * once. The fading dots in StatusChecking get their transparency from fillAlpha, not from this
     * brush.
     */
    private val INK = SolidColor(Color.Black)

    /**
     * The helper fixes both the default size and the viewport at 24, so one path unit equals one
     * dp at default size and the point (12,12) is the centre. apply runs the caller's addPath
     * calls before build(), so a glyph must add all its paths inside the block.
     */
    private fun icon(name: String, block: ImageVector.Builder.() -> Unit): ImageVector =
        ImageVector.Builder(name = name, defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
            .apply(block).build()

    // ── Connectivity-state glyphs ───────────────────────────────────────────────────────────────────

    /** AIRPLANE — airplane silhouette. */
    val StatusAirplane: ImageVector by lazy {
        // With by lazy, the vector is built on first read and cached afterwards. Kotlin's default
        // lazy mode is synchronized, so concurrent first reads still get one instance. The whole
        // silhouette is a single closed filled path.
        icon("StatusAirplane") {
            addPath(
                pathData =
                    addPathNodes(
                        "M21,16v-2l-8,-5V3.5C13,2.67 12.33,2 11.5,2S10,2.67 10,3.5V9l-8,5v2l8,-2.5V19l-2,1.5V22l3.5,-1l3.5,1v-1.5L13,19v-5.5L21,16z",
                    ),
                fill = INK,
            )
        }
    }

    /** CAPTIVE — padlock: stroked shackle over a filled body. */
    val StatusCaptive: ImageVector by lazy {
        icon("StatusCaptive") {
            // The shackle is an open stroked path: up from (8.5,10.5) to y 7.8, across an arc of
            // radius 3.5 to x 15.5, then down to 10.5. Both ends stop inside the body below.
            addPath(
                pathData = addPathNodes("M8.5,10.5V7.8a3.5,3.5 0 0 1 7,0v2.7"),
                stroke = INK,
                strokeLineWidth = 2f,
            )
            // The body is a rounded rectangle spanning x 5 to 19 and y 10.4 to 20.6 with corner
            // radius 1.4. Its top at 10.4 lies just above the shackle ends at 10.5, so the two
            // parts join with no gap.
            addPath(
                pathData = addPathNodes("M6.4,10.4h11.2a1.4,1.4 0 0 1 1.4,1.4v7.4a1.4,1.4 0 0 1 -1.4,1.4H6.4a1.4,1.4 0 0 1 -1.4,-1.4v-7.4a1.4,1.4 0 0 1 1.4,-1.4z"),
                fill = INK,
            )
        }
    }

    /** CHANGE — vertical up/down arrows. */
    val StatusChange: ImageVector by lazy {
        // The up arrow's tip is at (7.5,2.5), its head base runs across x 3 to 12 at y 7.3, and
        // its shaft runs x 6.3 to 8.7 down to 18. The down arrow mirrors it with its tip at
        // (16.5,21.5), so the two meet at x 12 without overlapping.
        icon("StatusChange") {
            // ↑
            addPath(pathData = addPathNodes("M7.5,2.5l-4.5,4.8h3.3V18h2.4V7.3h3.3z"), fill = INK)
            // ↓
            addPath(pathData = addPathNodes("M16.5,21.5l4.5,-4.8h-3.3V6h-2.4v10.7h-3.3z"), fill = INK)
        }
    }

    /** CHECKING — three dots, fading from left to right. */
    val StatusChecking: ImageVector by lazy {
        icon("StatusChecking") {
            // Each dot uses the circle idiom: move to the centre, step left by the radius, then
            // draw two half arcs of width 2r. Here the centre (5,12) and radius 1.8 span x 3.2 to
            // 6.8. The dots sit 7 units apart at x 5, 12 and 19.
            addPath(pathData = addPathNodes("M5,12m-1.8,0a1.8,1.8 0 1,0 3.6,0a1.8,1.8 0 1,0 -3.6,0"), fill = INK)
            // fillAlpha scales the brush's opacity, giving alphas of 1, 0.65 and 0.3 from left to
            // right.
            addPath(
                pathData = addPathNodes("M12,12m-1.8,0a1.8,1.8 0 1,0 3.6,0a1.8,1.8 0 1,0 -3.6,0"),
                fill = INK,
                fillAlpha = 0.65f,
            )
            addPath(
                pathData = addPathNodes("M19,12m-1.8,0a1.8,1.8 0 1,0 3.6,0a1.8,1.8 0 1,0 -3.6,0"),
                fill = INK,
                fillAlpha = 0.3f,
            )
        }
    }

    /** LEVEL_0 — ⊘: circle with a diagonal strike. */
    val StatusLevel0: ImageVector by lazy {
        icon("StatusLevel0") {
            // Two half arcs go from (12,3) to (12,21) and back, giving a ring of radius 9 around
            // the centre. With a 2.4 stroke, its outer edge reaches 12 ± 10.2, which stays inside
            // the viewport.
            addPath(
                pathData = addPathNodes("M12,3a9,9 0 1,0 0,18a9,9 0 1,0 0,-18z"),
                stroke = INK,
                strokeLineWidth = 2.4f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            // At 45°, the ring passes through 12 − 9/√2 ≈ 5.64. The strike's ends at 5.8 and 18.2
            // lie just inside that point, so the round caps meet the ring instead of passing
            // beyond it.
            addPath(
                pathData = addPathNodes("M5.8,5.8L18.2,18.2"),
                stroke = INK,
                strokeLineWidth = 2.4f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }

    /** LEVEL_1 — filled shield. */
    val StatusLevel1: ImageVector by lazy {
        icon("StatusLevel1") {
            // The top point is (12,2), the shoulders sit at y 5.3 and the sides run down to 11.
            // Two cubic curves with mirrored control points at x 16.6 and 7.4 meet at the bottom
            // point (12,22), keeping the shield symmetric about x 12.
            addPath(
                pathData = addPathNodes("M12,2L20,5.3V11C20,16.1 16.6,20.4 12,22C7.4,20.4 4,16.1 4,11V5.3Z"),
                fill = INK,
            )
        }
    }

    /** LEVEL_2 — list of bars with a check mark. */
    val StatusLevel2: ImageVector by lazy {
        icon("StatusLevel2") {
            // One path holds several M subpaths that share a single fill. Bars 3 high span x 8 to
            // 21 at y 3, 10 and 17, with small squares at the left of rows one and three. In the
            // middle row, the closed check polygon from (1,11) through (8,7) to (5,15) takes the
            // square's place.
            addPath(
                pathData = addPathNodes("M8,3h13v3H8z M8,10h13v3H8z M8,17h13v3H8z M2,3h4v3H2z M2,17h4v3H2z M1,11l2,-2 2,2 3,-4 2,2 -5,6z"),
                fill = INK,
            )
        }
    }

    /** LEVEL_3 — house. */
    val StatusLevel3: ImageVector by lazy {
        icon("StatusLevel3") {
            // This single polygon goes from the roof peak (12,3) to eaves at y 11.5 that span x 2
            // to 22. The walls run x 5 to 19 down to 21, with a door notch at x 10.2 to 13.8
            // rising to y 15.
            addPath(pathData = addPathNodes("M12,3L2,11.5h3V21h5.2v-6h3.6v6H19v-9.5h3Z"), fill = INK)
        }
    }

    /** LEVEL_4 — pole with three bars. */
    val StatusLevel4: ImageVector by lazy {
        icon("StatusLevel4") {
            // The pole covers x 3 to 5 from y 2 to 22. The bars start at x 6, which leaves a
            // one-unit gap, and each is 3 high at y 3, 7 and 11 with one-unit gaps between them.
            addPath(
                pathData =
                    addPathNodes("M3,2h2v20H3z M6,3h15v3H6z M6,7h15v3H6z M6,11h15v3H6z"),
                fill = INK,
            )
        }
    }

    /** LEVEL_5 — globe. */
    val StatusLevel5: ImageVector by lazy {
        icon("StatusLevel5") {
            // The outer circle has radius 9.5. Its first arc reaches the bottom (12,21.5) and its
            // second returns to the start. The outline's 1.8 stroke is slightly heavier than the
            // 1.6 used for the inner lines.
            addPath(pathData = addPathNodes("M12,2.5a9.5,9.5 0,1 0,0 19a9.5,9.5 0,1 0,0 -19"), stroke = INK, strokeLineWidth = 1.8f)
            // A lens-shaped meridian is made of two smooth-curve pairs from top to bottom, each
            // bulging 4.5 units either side of x 12.
            addPath(
                pathData =
                    addPathNodes(
                        "M12,2.5c-3,2.5 -4.5,5.7 -4.5,9.5s1.5,7 4.5,9.5c3,-2.5 4.5,-5.7 4.5,-9.5s-1.5,-7 -4.5,-9.5z",
                    ),
                stroke = INK,
                strokeLineWidth = 1.6f,
            )
            // The equator runs from x 2.5 to 21.5, matching the circle's diameter. The two
            // latitude lines at y 6.5 and 17.5 are shorter, from 4.5 to 19.5, so their ends stay
            // near the rim.
            addPath(pathData = addPathNodes("M2.5,12h19M4.5,6.5h15M4.5,17.5h15"), stroke = INK, strokeLineWidth = 1.6f)
        }
    }

    /** OFFLINE — antenna mast with a strike. */
    val StatusOffline: ImageVector by lazy {
        icon("StatusOffline") {
            // The mast head is a filled dot of radius 2 at (12,7.2).
            addPath(pathData = addPathNodes("M12,7.2m-2,0a2,2 0 1,0 4,0a2,2 0 1,0 -4,0"), fill = INK)
            // The mast narrows from a base at y 21 to a 2-wide top at y 10.5. Its legs are split
            // by a notch whose apex is at (12,15).
            addPath(pathData = addPathNodes("M11,10.5h2l2.8,10.5h-2.2l-1.6,-6l-1.6,6H8.2z"), fill = INK)
            // The signal arcs have radius 6 and span y 3.8 to 10.8. This left one uses sweep 0,
            // and the right one uses sweep 1 at 12 + 4.4, so the pair mirrors about x 12.
            addPath(
                pathData = addPathNodes("M7.6,3.8a6,6 0 0,0 0,7"),
                stroke = INK,
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            addPath(
                pathData = addPathNodes("M16.4,3.8a6,6 0 0,1 0,7"),
                stroke = INK,
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            // The strike runs corner to corner and is added last, so it paints over the mast and
            // arcs.
            addPath(
                pathData = addPathNodes("M3,3L21,21"),
                stroke = INK,
                strokeLineWidth = 2.2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }

    /** RADIOS_OFF — toggle switch in the off position. */
    val StatusRadiosOff: ImageVector by lazy {
        icon("StatusRadiosOff") {
            // The track is a stadium shape: a straight section from x 7 to 17 with end arcs of
            // radius 5, spanning x 2 to 22 and y 7 to 17.
            addPath(
                pathData = addPathNodes("M7,7h10a5,5 0 0,1 0,10H7a5,5 0 0,1 0,-10z"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            // The knob's centre at x 7 matches the centre of the track's left end arc, which
            // places the switch in its off position.
            addPath(pathData = addPathNodes("M7,12m-3,0a3,3 0 1,0 6,0a3,3 0 1,0 -6,0"), fill = INK)
        }
    }

    /**
     * UNKNOWN — "not yet observed" marker.
     * A "?" glyph.
     */
    val StatusUnknown: ImageVector by lazy {
        icon("StatusUnknown") {
            // The hook is a large arc of radius 3.4 from (8.6,9.2) round to (12,12.8), followed by
            // a straight stem down to y 15.
            addPath(
                pathData = addPathNodes("M8.6,9.2a3.4,3.4 0 1 1 3.4,3.6l0,2.2"),
                stroke = INK,
                strokeLineWidth = 2.2f,
                strokeLineCap = StrokeCap.Round,
            )
            // The round cap adds 1.1 below the stem's end, reaching y 16.1, while this dot's top
            // edge is at 16.9. The dot therefore stays separate from the stem.
            addPath(pathData = addPathNodes("M12,18.4m-1.5,0a1.5,1.5 0 1,0 3,0a1.5,1.5 0 1,0 -3,0"), fill = INK)
        }
    }

    // ── Non-state UI glyphs ─────────────────────────────────────────────────────────────────────────

    /** Bell. */
    val Bell: ImageVector by lazy {
        // The body's sides run x 6 to 18 up from y 16.5, and a radius-6 arc forms the top. The rim
        // flares out to (19.5,18.5), then runs back along y 18.5 to x 4.5, where z closes it. The
        // numbers here are separated by spaces, which addPathNodes also parses.
        icon("Bell") {
            // Bell body + clapper.
            addPath(
                pathData = addPathNodes("M6 16.5V11a6 6 0 0 1 12 0v5.5l1.5 2h-15z"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            // The clapper is a small arc from x 10 to 14 at y 20.5. Its 4-unit chord is shorter
            // than the 4.4 diameter, so the radius 2.2 fits.
            addPath(
                pathData = addPathNodes("M10 20.5a2.2 2.2 0 0 0 4 0"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }

    /** Chat-bubble category mark. */
    val CatChat: ImageVector by lazy {
        icon("CatChat") {
            // The box spans x 4 to 20 and y 5.5 to 16. The tail leaves the bottom edge at x 10,
            // drops to (5,20) and rises back to the edge at x 5.
            addPath(
                pathData = addPathNodes("M4 5.5h16v10.5H10l-5 4v-4H4z"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }

    /** Foreign category mark: framed globe. */
    val CatForeign: ImageVector by lazy {
        icon("CatForeign") {
            // The frame is a rounded rectangle spanning x 3 to 21 and y 4 to 20 with corner radius
            // 2.5. CatLocal uses the same string, so the two frames only match while both strings
            // stay equal.
            addPath(
                pathData = addPathNodes("M5.5,4h13a2.5,2.5 0 0,1 2.5,2.5v11a2.5,2.5 0 0,1 -2.5,2.5h-13a2.5,2.5 0 0,1 -2.5,-2.5v-11a2.5,2.5 0 0,1 2.5,-2.5z"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            // The header line spans the full width from 3 to 21, so it meets the frame's straight
            // sides.
            addPath(
                pathData = addPathNodes("M3 8.5h18"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            // The circle is centred at (12,14.2) with radius 3.8, spanning y 10.4 to 18.
            addPath(
                pathData = addPathNodes("M8.2,14.2a3.8,3.8 0 1,0 7.6,0a3.8,3.8 0 1,0 -7.6,0z"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            // The equator spans the circle's width. Both meridian curves run from its top
            // (12,10.4) to its bottom, 7.6 below at 18.0.
            addPath(
                pathData = addPathNodes("M8.2 14.2h7.6M12 10.4c-1.3 1.1-1.3 6.5 0 7.6M12 10.4c1.3 1.1 1.3 6.5 0 7.6"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }

    /** Government category mark: columned building. */
    val CatGov: ImageVector by lazy {
        icon("CatGov") {
            // After M, the extra coordinate pairs act as implicit line-to commands, so the roof is
            // the triangle (3.5,9), (12,4.5), (20.5,9).
            addPath(
                pathData = addPathNodes("M3.5 9 12 4.5 20.5 9z"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            // Four columns stand 4 apart at x 6, 10, 14 and 18, running from y 11.5 to 17.5. The
            // base line at y 20 spans x 3.5 to 20.5, matching the roof's width.
            addPath(
                pathData = addPathNodes("M6 11.5v6M10 11.5v6M14 11.5v6M18 11.5v6M3.5 20h17"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }

    /** Local category mark: framed location pin. */
    val CatLocal: ImageVector by lazy {
        icon("CatLocal") {
            addPath(
                pathData = addPathNodes("M5.5,4h13a2.5,2.5 0 0,1 2.5,2.5v11a2.5,2.5 0 0,1 -2.5,2.5h-13a2.5,2.5 0 0,1 -2.5,-2.5v-11a2.5,2.5 0 0,1 2.5,-2.5z"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            addPath(
                pathData = addPathNodes("M3 8.5h18"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            // The pin's tip is at (12,18.2). A smooth curve rises to (9,13.4), a radius-3 arc
            // crosses to (15,13.4), and a cubic curve returns to the tip. Numbers such as "-3-2.8"
            // are split by their minus signs.
            addPath(
                pathData = addPathNodes("M12 18.2s-3-2.8-3-4.8a3 3 0 0 1 6 0c0 2-3 4.8-3 4.8z"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }

    /** Shop category mark: shopping bag. */
    val CatShop: ImageVector by lazy {
        icon("CatShop") {
            // The bag is a trapezoid, 14 wide at the top (y 8.5) and narrowing to x 6.2 to 17.8 at
            // the bottom (y 20).
            addPath(
                pathData = addPathNodes("M5 8.5h14l-1.2 11.5H6.2z"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            // The handle rises from the bag's top edge at x 9 and 15 to y 7 and spans a radius-3
            // arc between them.
            addPath(
                pathData = addPathNodes("M9 8.5V7a3 3 0 0 1 6 0v1.5"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }

    /** Check mark. */
    val Check: ImageVector by lazy {
        icon("Check") {
            // The stroke goes (5,12.5) → (9.5,17) → (19,7.5), so both legs run at 45°. The path is
            // stroke-only with no fill.
            addPath(
                pathData = addPathNodes("M5 12.5l4.5 4.5L19 7.5"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }

    /** Cross mark (remove/dismiss). */
    val Cross: ImageVector by lazy {
        icon("Cross") {
            // Two strokes, each 11 units on both axes, cross at the centre (12,12).
            addPath(
                pathData = addPathNodes("M6.5 6.5l11 11M17.5 6.5l-11 11"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }

    // ── Navigation glyphs ───────────────────────────────────────────────────────────────────────────

    /** HOME — house outline. */
    val NavHome: ImageVector by lazy {
        icon("NavHome") {
            // The implicit line-tos after M form the roof peak at (12,4.5). The door spans x 9.5
            // to 14.5 from y 14.5 down to 20. Unlike StatusLevel3, this house is stroked rather
            // than filled.
            addPath(
                pathData = addPathNodes("M4 11 12 4.5 20 11V20h-5.5v-5.5h-5V20H4z"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }

    /** STATS — three vertical bars of different heights. */
    val NavStats: ImageVector by lazy {
        icon("NavStats") {
            // The bars stand at x 5.5, 12 and 18.5, 6.5 apart, rising from a shared baseline at y
            // 20 to heights of 7, 15 and 10.
            addPath(
                pathData = addPathNodes("M5.5 20v-7M12 20V5M18.5 20v-10"),
                stroke = INK,
                strokeLineWidth = 2.4f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }

    /** NAV_JOURNAL — bullet list. */
    val NavJournal: ImageVector by lazy {
        icon("NavJournal") {
            // The text lines span x 9 to 20 at y 6.5, 12 and 17.5, 5.5 apart. Each bullet below is
            // centred at x 4.5 with radius 1.4 on one of these rows.
            addPath(
                pathData = addPathNodes("M9 6.5h11M9 12h11M9 17.5h11"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            addPath(
                pathData = addPathNodes("M3.1,6.5a1.4,1.4 0 1,0 2.8,0a1.4,1.4 0 1,0 -2.8,0z"),
                fill = INK,
            )
            addPath(
                pathData = addPathNodes("M3.1,12a1.4,1.4 0 1,0 2.8,0a1.4,1.4 0 1,0 -2.8,0z"),
                fill = INK,
            )
            addPath(
                pathData = addPathNodes("M3.1,17.5a1.4,1.4 0 1,0 2.8,0a1.4,1.4 0 1,0 -2.8,0z"),
                fill = INK,
            )
        }
    }

    /** NAV_SETTINGS — sliders. */
    val NavSettings: ImageVector by lazy {
        icon("NavSettings") {
            // Each track is broken where its knob sits. The top gap from 12.5 to 17.5 matches the
            // knob centred at x 15 with radius 2.5, and the bottom gap from 6.5 to 11.5 matches
            // the knob at x 9.
            addPath(
                pathData = addPathNodes("M4 7h8.5M17.5 7H20M4 17h2.5M11.5 17H20"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            addPath(
                pathData = addPathNodes("M12.5,7a2.5,2.5 0 1,0 5,0a2.5,2.5 0 1,0 -5,0z"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            addPath(
                pathData = addPathNodes("M6.5,17a2.5,2.5 0 1,0 5,0a2.5,2.5 0 1,0 -5,0z"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }

    // ── Action glyphs ───────────────────────────────────────────────────────────────────────────────

    /** REFRESH — cw arc + head. */
    val Refresh: ImageVector by lazy {
        icon("Refresh") {
            // The arc starts at (19.5,12) and moves by (−2.2,−5.3) to (17.3,6.7), which lies
            // √(5.3²+5.3²) ≈ 7.5 from the centre. Large-arc with sweep 1 turns 315° clockwise,
            // leaving a 45° gap at the upper right.
            addPath(
                pathData = addPathNodes("M19.5 12a7.5 7.5 0 1 1-2.2-5.3"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            // The arrowhead's corner is at (19.8,8.7), with one leg up to y 4.5 and one left to x
            // 15.6, placed near the arc's end at (17.3,6.7).
            addPath(
                pathData = addPathNodes("M19.8 4.5v4.2h-4.2"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }

    /** SHARE — three linked nodes. */
    val Share: ImageVector by lazy {
        icon("Share") {
            // The three node circles have radius 2.5 and are centred at (17.5,5.5), (6.5,12) and
            // (17.5,18.5).
            addPath(
                pathData = addPathNodes("M15,5.5a2.5,2.5 0 1,0 5,0a2.5,2.5 0 1,0 -5,0z"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            addPath(
                pathData = addPathNodes("M4,12a2.5,2.5 0 1,0 5,0a2.5,2.5 0 1,0 -5,0z"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            addPath(
                pathData = addPathNodes("M15,18.5a2.5,2.5 0 1,0 5,0a2.5,2.5 0 1,0 -5,0z"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            // The connectors start on the left node's outline, since (8.7,10.8) is exactly 2.5
            // from (6.5,12). They end about 2.5 from the right centres, so the lines meet the
            // circle edges and do not cross into them.
            addPath(
                pathData = addPathNodes("M8.7 10.8l6.6-4M8.7 13.2l6.6 4"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }

    /** DIAGNOSTICS — pulse line. */
    val NavDiagnostics: ImageVector by lazy {
        icon("NavDiagnostics") {
            // The trace runs flat to x 7, rises to (9.2,7), drops to (13.8,18) and returns to
            // (16,12.5). It then ends flat at x 21.5, on the same baseline of 12.5 where it
            // started.
            addPath(
                pathData =
                    addPathNodes("M2.5 12.5h4.5l2.2-5.5 4.6 11 2.2-5.5h5.5"),
                stroke = INK,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }
}
