package com.calrolia.tv.trakt

/**
 * The single Trakt `item` a scrobble reports — a movie OR an episode, never both.
 *
 * The movie case carries `{title, year, ids}` while the episode case carries `ids` only.
 */
sealed interface TraktScrobbleItem {
    /** The raw Trakt id map. */
    val ids: Map<String, TraktIdValue>

    /**
     * A `<provider>:<value>` key derived from the first id in [ids], or `"unidentified"` when
     * [ids] is empty.
     */
    val key: String
        get() = ids.entries.firstOrNull()?.let { (provider, value) ->
            val text = when (value) {
                is TraktIdValue.Text -> value.value
                is TraktIdValue.Number -> value.value.toString()
            }
            "$provider:$text"
        } ?: "unidentified"

    /** A movie item: `{title, year, ids}`. */
    data class Movie(
        val title: String,
        val year: Int,
        override val ids: Map<String, TraktIdValue>,
    ) : TraktScrobbleItem

    /** An episode item: `ids` only. */
    data class Episode(
        override val ids: Map<String, TraktIdValue>,
    ) : TraktScrobbleItem
}
