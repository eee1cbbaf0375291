package com.calrolia.tv.trakt

import com.calrolia.tv.migrate.Matcher
import com.calrolia.tv.model.MediaDetail

/**
 * Resolve a [MediaDetail] to the Trakt item a scrobble can name. The ids
 * are taken from the detail's own `externalIds`.
 *
 * `null` means nothing is scrobbled: no usable external id, a movie
 * without a title or year, or an item that is neither a movie nor an
 * episode.
 */
object TraktIdentity {

    fun of(detail: MediaDetail): TraktScrobbleItem? {
        val ids = idsOf(detail.externalIds)
        if (ids.isEmpty()) return null
        return when (detail.itemType) {
            KIND_MOVIE -> {
                // A blank or whitespace-only title gives null, so the movie is not scrobbled.
                val title = detail.title.trim().takeIf { it.isNotEmpty() } ?: return null
                val year = detail.year ?: return null
                TraktScrobbleItem.Movie(title = title, year = year, ids = ids)
            }

            // Episodes need no title or year; the ids alone name them.
            KIND_EPISODE -> TraktScrobbleItem.Episode(ids = ids)

            // Anything else is not a scrobble unit.
            else -> null
        }
    }

    internal fun idsOf(externalIds: Map<String, String>): Map<String, TraktIdValue> = buildMap {
        for (provider in TRAKT_PROVIDERS) {
            val raw = Matcher.idOf(externalIds, provider) ?: continue
            val value = if (provider == "imdb") {
                // IMDb ids are trimmed, and a blank one is skipped.
                raw.trim().takeIf(String::isNotEmpty)?.let(TraktIdValue::Text)
            } else {
                // Non-numeric, zero or negative ids are dropped: " 42 " becomes 42, while "0" is
                // skipped.
                raw.trim().toLongOrNull()?.takeIf { it > 0 }?.let(TraktIdValue::Number)
            }
            if (value != null) put(provider, value)
        }
    }

    private const val KIND_MOVIE = "Movie"
    private const val KIND_EPISODE = "Episode"

    private val TRAKT_ID_KEYS: Set<String> = setOf("imdb", "tmdb", "tvdb")

    /** The external-id providers Trakt's matcher accepts. */
    val TRAKT_PROVIDERS: List<String> = Matcher.DEFAULT_PROVIDERS.filter {
        // The filter keeps Matcher's provider order, and buildMap keeps that insertion order in
        // the ids map.
        it in TRAKT_ID_KEYS
    }
}
