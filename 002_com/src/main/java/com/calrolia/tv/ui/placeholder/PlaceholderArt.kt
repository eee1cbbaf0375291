package com.calrolia.tv.ui.placeholder

import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.text.rememberTextMeasurer
import com.calrolia.tv.home.calroliaFontFamily

/**
 * Maps a collection type to a placeholder kind. Movies, TV shows, box sets and a missing or
 * empty collection type get key art; every other collection gets the simple personal placeholder.
 */
fun placeholderKindFor(collectionType: String?): PlaceholderKind =
    when (collectionType?.trim()?.lowercase()) {
        "movies", "tvshows", "", "boxsets", null -> PlaceholderKind.KEY_ART
        "homevideos", "music", "musicvideos", "photos" -> PlaceholderKind.PERSONAL_SIMPLE
        else -> PlaceholderKind.PERSONAL_SIMPLE
    }

/**
 * Draws a generated placeholder for [title] in the given [kind], using the app's font family.
 * The scene is rebuilt only when the parameters, measurer, font or orientation change.
 */
@Composable
fun PlaceholderArt(
    title: String,
    kind: PlaceholderKind,
    modifier: Modifier = Modifier,
    landscape: Boolean = false,
    context: PlaceholderContext? = null,
) {
    val family = calroliaFontFamily()
    val measurer = rememberTextMeasurer()
    // Params depend only on title, kind and context. Orientation is applied later, when the scene
    // is built.
    val p = remember(title, kind, context) { derivePlaceholderParams(title, kind, context) }
    Spacer(
        modifier.drawWithCache {
            // Built in the cache block, which reruns when the draw size changes, so text measuring
            // and layout stay out of each frame's draw.
            val scene = buildPlaceholderScene(this, p, measurer, family, landscape)
            onDrawBehind { drawPlaceholderScene(this, scene) }
        },
    )
}
