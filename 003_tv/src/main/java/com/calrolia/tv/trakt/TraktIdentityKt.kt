/*
 * scrobbleBody picks the movie or episode object for the item and hands its ids to putIds, which
 * writes each id under its provider key with the id's own JSON type.
 */
@file:JvmName("TraktIdentityKt")

package com.calrolia.tv.trakt

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The wire body of a Trakt scrobble: the progress, plus exactly one of a
 * movie (title, year and ids) or an episode (ids).
 */
internal fun scrobbleBody(item: TraktScrobbleItem, progressPercent: Double): JsonObject =
    buildJsonObject {
        put("progress", progressPercent)
        when (item) {
            is TraktScrobbleItem.Movie -> putJsonObject("movie") {
                put("title", item.title)
                put("year", item.year)
                putIds(item.ids)
            }
            is TraktScrobbleItem.Episode -> putJsonObject("episode") {
                // An episode is named only by its ids, so no title or year is sent for it.
                putIds(item.ids)
            }
        }
    }

private fun JsonObjectBuilder.putIds(ids: Map<String, TraktIdValue>): JsonElement? =
    putJsonObject("ids") {
        for ((provider, id) in ids) {
            // Text ids such as IMDb's go out as JSON strings, while numeric ids go out as JSON
            // numbers, so tmdb 278 is written as 278 rather than "278".
            when (id) {
                is TraktIdValue.Text -> put(provider, id.value)
                is TraktIdValue.Number -> put(provider, id.value)
            }
        }
    }
