/*
 * Declares the three drawable resources as lazily created accessors on Res.drawable, plus a
 * collector that registers them by bare name in a caller's map. Each resource points at one image
 * file with an empty qualifier set.
 */
package calrolia.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This is the same prefix that Res.readBytes and Res.getUri prepend, so these paths resolve under
 * the same resource root.
 */
private const val MD: String = "composeResources/calrolia.shared.generated.resources/"

@ResourceContentHash(-810160382)
internal val Res.drawable.calrolia_logo: DrawableResource by lazy {
      // The id keeps the "drawable:" prefix, while the collector stores the resource under
      // "calrolia_logo" without it.
      DrawableResource("drawable:calrolia_logo", setOf(
        ResourceItem(setOf(), "${MD}drawable/calrolia_logo.png", -1, -1),
      ))
    }

@ResourceContentHash(968488126)
internal val Res.drawable.calrolia_logo_scrim: DrawableResource by lazy {
      DrawableResource("drawable:calrolia_logo_scrim", setOf(
        ResourceItem(setOf(), "${MD}drawable/calrolia_logo_scrim.png", -1, -1),
      ))
    }

@ResourceContentHash(-711011960)
internal val Res.drawable.calrolia_wallpaper: DrawableResource by lazy {
      DrawableResource("drawable:calrolia_wallpaper", setOf(
        ResourceItem(setOf(), "${MD}drawable/calrolia_wallpaper.jpg", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // A repeated key would overwrite the earlier entry in the map.
  map.put("calrolia_logo", Res.drawable.calrolia_logo)
  map.put("calrolia_logo_scrim", Res.drawable.calrolia_logo_scrim)
  map.put("calrolia_wallpaper", Res.drawable.calrolia_wallpaper)
}
