package com.calrolia.tv.source.plex

import com.calrolia.tv.model.MediaFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The detail page's media badges, read from the first `Media` entry of the item's metadata.
 * Plex serves `aspectRatio` as a decimal which [formatAspect] turns into a ratio label;
 * `audioChannels` is a count which [channelLabel] maps to a channel label.
 *
 * A folder has no `Media`, so it short-circuits to [PlexCatalog.EMPTY_FLAGS] without a request.
 */
internal suspend fun PlexCatalog.mediaFlags(itemId: String): MediaFlags = withContext(Dispatchers.IO) {
    if (PlexFolderIds.isFolderId(itemId)) return@withContext PlexCatalog.EMPTY_FLAGS
    val connection = sessions.connection()
    // An empty container leaves meta and media null, so every badge is built from nulls instead of
    // throwing.
    val meta = connection.getContainer("/library/metadata/$itemId").metadata.firstOrNull()
    val media = meta?.media?.firstOrNull()
    // Plex's `rating` is the critic score and `audienceRating` the user's; take the first one present.
    val rating = meta?.rating ?: meta?.audienceRating
    MediaFlags(
        quality = resolutionLabel(media?.videoResolution),
        videoCodec = media?.videoCodec?.uppercase(),
        aspect = media?.aspectRatio?.let { formatAspect(it) },
        audioCodec = media?.audioCodec?.uppercase(),
        audio = channelLabel(media?.audioChannels),
        rating = rating?.toFloat(),
    )
}
