package com.calrolia.tv.source.plex

import com.calrolia.tv.data.PlaybackMemos
import com.calrolia.tv.data.UserDataMemos
import com.calrolia.tv.model.MediaDetail

/** Loads the detail of one Plex item, or of a synthetic folder id. */
internal suspend fun PlexCatalog.loadItemDetail(
    itemId: String,
    posterWidthPx: Int,
    backdropWidthPx: Int,
): MediaDetail {
    // Synthetic folder ids are answered locally and never reach the server.
    PlexFolderIds.decode(itemId)?.let { ref ->
        // Not a real ratingKey, so there is no metadata to fetch: the detail is built from
        // the folder's path, named after its last segment.
        val code = PlexSectionIndex.normalize(ref.dirPath).substringAfterLast('/')
        // Folders carry no watch state, so the position is zero and the item counts as unplayed.
        return MediaDetail(
            id = itemId,
            title = code,
            year = null,
            overview = null,
            runtimeMs = 0L,
            genres = emptyList(),
            officialRating = null,
            communityRating = null,
            posterUrl = null,
            backdropUrl = null,
            isFolder = true,
            resumePositionMs = 0L,
            played = false,
            itemType = "Folder",
            music = null,
            path = ref.dirPath,
        )
    }
    val conn = sessions.connection()
    val mc = conn.getContainer("/library/metadata/$itemId")
    // An empty Metadata list is treated as a missing item and surfaces as a 404.
    val m = mc.metadata.firstOrNull()
        ?: throw PlexServerException(404, "Plex returned no Metadata for ratingKey '$itemId'")
    // Drop the user-data memo unless a pending exit memo for this item still needs it.
    if (PlaybackMemos.peekExit(itemId) == null) UserDataMemos.forget(itemId)
    // Merge the session's memo with the server's watch state.
    val (positionMs, isPlayed) = UserDataMemos.merge(itemId, m.viewOffset ?: 0L, (m.viewCount ?: 0) > 0)
    // The mapped type is computed once and reused for the track memo, the poster, the music info
    // and the detail's own type.
    val type = itemType(m.type)
    rememberTrack(m, conn, type)
    // Missing values fall back to zero, an empty list or null, and a blank title becomes
    // "(untitled)".
    return MediaDetail(
        id = m.ratingKey,
        title = m.title?.takeIf { it.isNotBlank() } ?: "(untitled)",
        year = m.year,
        overview = m.summary,
        runtimeMs = m.duration ?: 0L,
        genres = m.genre.mapNotNull { it.tag },
        officialRating = m.contentRating,
        // First available of: rating, first entry of the rating list, audience rating.
        communityRating = (m.rating ?: m.ratingList.firstOrNull()?.value ?: m.audienceRating)?.toFloat(),
        posterUrl = posterPath(m)?.let { posterFor(conn, type, it, posterWidthPx) },
        backdropUrl = (m.art ?: m.grandparentArt)?.let { conn.backdropUrl(it, backdropWidthPx) },
        isFolder = isFolderType(m.type),
        resumePositionMs = positionMs,
        played = isPlayed,
        itemType = type,
        music = musicInfo(m, type),
        // File of the first part of the first media entry.
        path = m.media.firstOrNull()?.part?.firstOrNull()?.file,
    )
}
