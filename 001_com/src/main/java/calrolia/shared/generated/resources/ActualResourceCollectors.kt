/*
 * Builds name-to-resource maps for each Compose resource kind and exposes them as read-only
 * extension properties on Res. The drawable and font maps are filled by collector functions from
 * the per-kind files, which store each accessor's resource under its bare name. The string,
 * string-array and plural maps stay empty because no collector is called for them. Kotlin's lazy
 * builds each map once, with synchronized initialization by default, and every later read returns
 * the same instance.
 */
package calrolia.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Filled on the first read of Res.allDrawableResources. Keys are bare names like "calrolia_logo",
 * without the "drawable:" id prefix.
 */
@OptIn(InternalResourceApi::class)
private val allDrawableResourcesLazy: Lazy<MutableMap<String, DrawableResource>> =
  lazy {
      val map = mutableMapOf<String, DrawableResource>(
          
      )
      // Calling the collector reads every drawable accessor, which runs their own lazy blocks, so
      // all DrawableResource objects are created together on this first read.
      _collectCommonMainDrawable0Resources(map)
      map
  }

private val allStringResourcesLazy: Lazy<MutableMap<String, StringResource>> =
  lazy {
      val map = mutableMapOf<String, StringResource>(
          
      )
      // Nothing is collected here, so any lookup in allStringResources returns null.
      map
  }
      
private val allStringArrayResourcesLazy: Lazy<MutableMap<String, StringArrayResource>> =
  lazy {
      val map = mutableMapOf<String, StringArrayResource>(
          
      )
      map
  }
      
private val allPluralStringResourcesLazy: Lazy<MutableMap<String, PluralStringResource>> =
  lazy {
      val map = mutableMapOf<String, PluralStringResource>(
          
      )
      map
  }
      
@OptIn(InternalResourceApi::class)
private val allFontResourcesLazy: Lazy<MutableMap<String, FontResource>> =
  lazy {
      val map = mutableMapOf<String, FontResource>(
          
      )
      // As with drawables, the collector runs the lazy accessor for every font before the map is
      // returned.
      _collectCommonMainFont0Resources(map)
      map
  }

@OptIn(InternalResourceApi::class)
internal val Res.allDrawableResources: Map<String, DrawableResource> by allDrawableResourcesLazy

@OptIn(InternalResourceApi::class)
internal val Res.allStringResources: Map<String, StringResource> by allStringResourcesLazy

@OptIn(InternalResourceApi::class)
internal val Res.allStringArrayResources: Map<String, StringArrayResource> by allStringArrayResourcesLazy

@OptIn(InternalResourceApi::class)
internal val Res.allPluralStringResources: Map<String, PluralStringResource> by allPluralStringResourcesLazy

@OptIn(InternalResourceApi::class)
internal val Res.allFontResources: Map<String, FontResource> by allFontResourcesLazy
