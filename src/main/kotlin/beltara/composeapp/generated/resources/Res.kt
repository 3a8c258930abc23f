/*
 * Sets the resource root shared by every path: readBytes and getUri prefix the caller's relative
 * path with the package's composeResources folder. The five empty nested objects only serve as
 * receivers for extension properties such as Res.drawable.app_icon.
 */
package beltara.composeapp.generated.resources

import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal object Res {
  @OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/beltara.composeapp.generated.resources/" + path)

  public fun getUri(path: String): String =
      getResourceUri("composeResources/beltara.composeapp.generated.resources/" + path)

  internal object drawable
  internal object string
  internal object array
  internal object plurals
  internal object font
}
