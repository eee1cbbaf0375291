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
        plexTvUrl: String = "https://plex.tv",
    ): MediaSourceBundle {
        // Every repository below gets this one provider, so a single reset() drops the connection
        // for all of them.
        val sessions = PlexMediaSessionProvider(prefs, profile.plexPlatform, profile.clientVersion)
        // Made once per bundle() call, so bundles built separately never share an index.
        val audioTrackIndex = PlexTrackIndex()
        return MediaSourceBundle(
            sessionProvider = sessions,
            catalog = PlexCatalog(sessions, audioTrackIndex),
            playback = PlexPlaybackRepository(sessions, profile),
            setupFlow =
                PlexSetupFlow(
                    prefs = prefs,
                    sessions = sessions,
                    plexTv = PlexTvClient(baseUrl = plexTvUrl, clientVersion = profile.clientVersion),
                ),
            audio =
                PlexAudioPlaybackRepository(
                    sessions = sessions,
                    profile = profile,
                    tracks = audioTrackIndex,
                ),
            comicCovers = PlexComicCoverSource,
            comicReader = PlexComicReaderSource,
        )
    }
}
