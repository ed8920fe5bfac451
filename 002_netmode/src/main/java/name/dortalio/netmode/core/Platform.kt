package name.dortalio.netmode.core

/** Lowercase `\uXXXX` escape for [code], padded to four hex digits. */
fun unicodeEscape(code: Int): String = "\\u" + code.toString(16).padStart(4, '0')
