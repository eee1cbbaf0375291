package com.calrolia.tv.ui.placeholder

import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.text.rememberTextMeasurer
import com.calrolia.tv.home.calroliaFontFamily

/**
 * Synthetic (item-scoped) sections, Resume and Favorites: items shown there adopt the library implied by their
 * own type rather than the section's [collectionType].
 */

private val SYNTHETIC_VIEW_TYPES = setOf("resume", "favorites")

/**
 * Library [collectionType] -> placeholder family: key art for film, TV, music-video and box-set libraries and
 * for a missing or blank type, the simple personal plate for everything else.
 */
fun placeholderKindFor(collectionType: String?): PlaceholderKind = when (collectionType?.trim()?.lowercase()) {
  "", null, "movies", "tvshows", "musicvideos", "boxsets" -> PlaceholderKind.KEY_ART
  else -> PlaceholderKind.PERSONAL_SIMPLE
}

/**
 * Whether [collectionType] names a synthetic view rather than a real library (see [SYNTHETIC_VIEW_TYPES]).
 */
fun isSyntheticView(collectionType: String?): Boolean =
  collectionType?.trim()?.lowercase() in SYNTHETIC_VIEW_TYPES

/**
 * Maps a Jellyfin item type to the library collection type it implies, so an item-scoped placeholder (a
 * Continue-Watching tile, a Favorites entry) adopts the placeholder of the library it belongs to. `null` for
 * anything unmapped.
 */
fun impliedLibraryKind(itemType: String?): String? = when (normalizeItemKind(itemType)) {
  // A season's library is its series' library.
  "MOVIE", "TRAILER" -> "movies"
  "VIDEO" -> "homevideos"
  "EPISODE", "SEASON", "SERIES" -> "tvshows"
  "BOOK" -> "books"
  "AUDIO", "AUDIOBOOK", "MUSICALBUM", "MUSICARTIST", "MUSICGENRE" -> "music"
  "MUSICVIDEO" -> "musicvideos"
  "PHOTO", "PHOTOALBUM" -> "photos"
  "TVCHANNEL", "TVPROGRAM", "RECORDING", "PROGRAM" -> "livetv"
  "BOXSET" -> "boxsets"
  "PLAYLIST" -> "playlists"
  "FOLDER" -> "folders"
  else -> null
}

/**
 * The [PlaceholderContext] an item-scoped row needs so its fallback tile reads as the item's own library: the
 * view's library passes through, or is inferred from the item type when the view is synthetic (Resume or
 * Favorites, see [isSyntheticView]). The item type is carried along either way.
 */
fun placeholderContextFor(itemType: String?, view: PlaceholderContext?): PlaceholderContext {
  // Only Resume and Favorites are dropped here; a blank collectionType passes through as a real
  // library instead of being inferred.
  val realLibrary = view?.collectionType?.takeUnless(::isSyntheticView)
  return if (realLibrary != null) {
    // realLibrary is non-null only when view is, so the !! cannot throw.
    PlaceholderContext(realLibrary, view!!.libraryName, itemType)
  } else {
    // The synthetic view's library name is dropped because it names Resume or Favorites, not the
    // item's library. An item whose normalized kind is EPISODE gets "tvshows"; an unmapped kind
    // gives null, which placeholderKindFor treats as KEY_ART.
    PlaceholderContext(impliedLibraryKind(itemType), null, itemType)
  }
}

/**
 * A library-agnostic placeholder mark for a [title], drawn on the canvas from parameters derived from the title.
 *
 * - [kind] picks the family of mark.
 * - [context] carries the library the item belongs to into the derived parameters.
 */
@Composable
fun PlaceholderArt(
  title: String,
  kind: PlaceholderKind,
  modifier: Modifier = Modifier,
  landscape: Boolean = false,
  context: PlaceholderContext? = null
) {
  val typeface = calroliaFontFamily()
  val measurer = rememberTextMeasurer()
  // Params are derived again only when the title, kind or context changes.
  val params = remember(title, kind, context) { derivePlaceholderParams(title, kind, context) }
  // The scene needs the card's real size, so it is built in drawWithCache and reused by every frame until the
  // size or the inputs change.
  val draw: CacheDrawScope.() -> DrawResult = remember(params, measurer, typeface, landscape) {
    {
      val scene = buildPlaceholderScene(params, measurer, typeface, landscape)
      onDrawBehind {
        drawPlaceholderScene(scene)
      }
    }
  }
  // The Spacer has no content of its own, so the mark exists only as the draw-behind layer.
  Spacer(modifier.drawWithCache(draw))
}
