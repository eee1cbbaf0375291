package com.calrolia.tv.source.plex

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.source.MediaSourceBundle

/**
 * The Plex media source: the one place the Plex typed objects are bound to their
 * interface roles in a [MediaSourceBundle].
 *
 * The catalog and the audio repository share the bundle's single [PlexTrackIndex].
 * The comic seams bind to [PlexComicCoverSource] / [PlexComicReaderSource].
 */
object PlexMediaSource {
    fun bundle(
        prefs: AppPrefs,
        profile: PlexClientProfile,
    ): MediaSourceBundle {
        // Every repository below gets this one provider, so a single reset() drops the connection
        // for all of them.
        val sessions = PlexMediaSessionProvider(prefs, profile.plexPlatform, profile.clientVersion)
        // Made once per bundle() call, so bundles built separately never share an index.
        val audioTrackIndex = PlexTrackIndex()
        return MediaSourceBundle(
            mediaSessions = sessions,
            catalog = PlexCatalog(sessions, audioTrackIndex),
            playback = PlexPlaybackRepository(sessions, profile),
            setup =
                PlexSetupFlow(
                    prefs = prefs,
                    provider = sessions,
                    plexTvClient = PlexTvClient(clientVersion = profile.clientVersion),
                ),
            audio =
                PlexAudioPlaybackRepository(
                    provider = sessions,
                    profile = profile,
                    trackIndex = audioTrackIndex,
                ),
            comicCoverSource = PlexComicCoverSource,
            comicReaderSource = PlexComicReaderSource,
        )
    }
}
