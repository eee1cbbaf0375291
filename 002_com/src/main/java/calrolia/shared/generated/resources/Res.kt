/*
 * Maps a relative resource path onto a fixed composeResources prefix, either reading its bytes in
 * a suspending call or returning its URI.
 */
@file:OptIn(InternalResourceApi::class)

package calrolia.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

object Res {
    /**
     * The path is appended as is, so "icon.png" becomes the prefix plus "icon.png", and a leading
     * slash would leave a double slash.
     */
    suspend fun readBytes(path: String): ByteArray =
        readResourceBytes("composeResources/calrolia.shared.generated.resources/" + path)

    fun getUri(path: String): String =
        getResourceUri("composeResources/calrolia.shared.generated.resources/" + path)

    object drawable

    object string

    object array

    object plurals

    object font
}
