/*
 * Gives this module's resources one entry point. Its helpers prepend the module's resource
 * directory to a relative path before calling the Compose resource loader, and its nested objects
 * act as namespaces for the accessors.
 */
package calrolia.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
internal object Res {
  /**
   * This function is suspend, so it must be called from a coroutine. The path is relative, for
   * example "drawable/calrolia_logo.png".
   */
  suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/calrolia.shared.generated.resources/$path")

  fun getUri(path: String): String =
      getResourceUri("composeResources/calrolia.shared.generated.resources/$path")

  /**
   * These empty objects only serve as receivers for extension accessors such as
   * Res.drawable.calrolia_logo.
   */
  object drawable
  object string
  object array
  object plurals
  object font
}
