/*
 * Declares the selawik font as a lazily created accessor on Res.font, backed by one unqualified
 * TTF file, and a collector that registers it under the key "selawik".
 */
package calrolia.shared.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/calrolia.shared.generated.resources/"

@ResourceContentHash(636441870)
internal val Res.font.selawik: FontResource by lazy {
      // The id "font:selawik" differs from the map key that the collector uses.
      FontResource("font:selawik", setOf(
        ResourceItem(setOf(), "${MD}font/selawik.ttf", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("selawik", Res.font.selawik)
}
