package com.calrolia.tv.source.plex

import com.calrolia.tv.data.PlaybackMemos
import com.calrolia.tv.data.UserDataMemos
import com.calrolia.tv.model.MediaDetail

/**
 * The **Plex** item detail: fetches `GET <base>/library/metadata/{ratingKey}` and maps
 * the first `MediaContainer.Metadata` entry into the agnostic [MediaDetail] — the
 * watch-state merge, the Music-track side effect, and the rating/poster/backdrop/file
 * mapping.
 *
 * A **synthetic folder id** ([PlexFolderIds]) never reaches the network: it is answered
 * from the id alone as a folder [MediaDetail].
 */
internal suspend fun PlexCatalog.itemDetail(
    itemId: String,
    posterWidthPx: Int,
    backdropWidthPx: Int,
): MediaDetail {
    // A synthetic folder id (see [PlexFolderIds]) never reaches the network — answer it
    // from the id alone. Its directory path is carried on the id verbatim, so this works
    // without a server connection.
    PlexFolderIds.decode(itemId)?.let { ref ->
        return MediaDetail(
            itemId = itemId,
            title = PlexSectionIndex.normalize(ref.dirPath).substringAfterLast('/'),
            year = null,
            summary = null,
            durationMs = 0L,
            genres = emptyList(),
            contentRating = null,
            rating = null,
            posterUrl = null,
            backdropUrl = null,
            isContainer = true,
            progressMs = 0L,
            isPlayed = false,
            type = "Folder",
            musicInfo = null,
            filePath = ref.dirPath,
        )
    }
    // One connection serves both the metadata fetch and the image URLs built from it below.
    val conn = sessions.connection()
    // An empty Metadata list is reported as a 404 PlexServerException rather than mapped to an
    // empty detail.
    val m = conn.getContainer("/library/metadata/$itemId")
        .metadata.firstOrNull()
        ?: throw PlexServerException(404, "Plex returned no Metadata for ratingKey '$itemId'")
    // Ground truth from the server just arrived: forget any memo of this item unless a
    // playback exit for it is still pending, then merge the server's state with what remains.
    if (PlaybackMemos.peekExit(itemId) == null) UserDataMemos.forget(itemId)
    // A missing viewOffset counts as zero progress, and the item is played only when viewCount is
    // above zero.
    val (progressMs, isPlayed) = UserDataMemos.merge(
        itemId,
        m.viewOffset ?: 0L,
        (m.viewCount ?: 0) > 0,
    )
    // The mapped type is computed once and drives the track memo, the poster choice and musicInfo.
    val type = itemType(m.type)
    rememberTrack(m, conn, type)
    // Rating falls back from rating to the first ratingList value to audienceRating; a blank or
    // missing title becomes "(untitled)".
    return MediaDetail(
        itemId = m.ratingKey,
        title = m.title?.takeIf { it.isNotBlank() } ?: "(untitled)",
        year = m.year,
        summary = m.summary,
        durationMs = m.duration ?: 0L,
        genres = m.genre.mapNotNull { it.tag },
        contentRating = m.contentRating,
        rating = (m.rating
            ?: m.ratingList.firstOrNull()?.value
            ?: m.audienceRating)?.toFloat(),
        posterUrl = posterPath(m)?.let { posterFor(conn, type, it, posterWidthPx) },
        backdropUrl = (m.art ?: m.grandparentArt)?.let { backdropUrl(conn, it, backdropWidthPx) },
        isContainer = isFolderType(m.type),
        progressMs = progressMs,
        isPlayed = isPlayed,
        type = type,
        musicInfo = musicInfo(m, type),
        filePath = m.media.firstOrNull()?.part?.firstOrNull()?.file,
    )
}
