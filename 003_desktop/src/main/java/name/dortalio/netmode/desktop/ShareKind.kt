/*
 * Enumerates the three kinds of content that can be shared.
 */
package name.dortalio.netmode.desktop

enum class ShareKind {
    IMAGE,
    REPORT,
    JOURNAL,
}
