/*
 * Lists segments a transfer can be tagged with, each with a string id.
 */
package name.dortalio.netmode.core.measure

enum class SpeedSegment(val id: String) {
    GOV("gov"),
    WHITELIST("whitelist"),
    NATIONAL("national"),
    CDN("cdn"),
    FOREIGN("foreign"),
}
