/*
 * Res prefixes a relative path with the module's resource folder before reading its bytes or
 * resolving its URI. Its empty nested objects serve only as receivers for extension properties.
 */
@file:OptIn(InternalResourceApi::class)

package name.dortalio.netmode.ui.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

object Res {
  suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/name.dortalio.netmode.ui.resources/$path")

  fun getUri(path: String): String = getResourceUri("composeResources/name.dortalio.netmode.ui.resources/$path")

  object drawable

  object string

  object array

  object plurals

  object font
}
