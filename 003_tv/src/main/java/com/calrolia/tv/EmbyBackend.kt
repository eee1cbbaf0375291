package com.calrolia.tv

import com.calrolia.tv.comics.ComicCoverCache
import com.calrolia.tv.comics.ComicPageCache
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.source.MediaSourceBundle
import com.calrolia.tv.source.emby.EmbyAudioPlaybackRepository
import com.calrolia.tv.source.emby.EmbyCatalog
import com.calrolia.tv.source.emby.EmbyClientProfile
import com.calrolia.tv.source.emby.EmbyComicCoverSource
import com.calrolia.tv.source.emby.EmbyComicReaderSource
import com.calrolia.tv.source.emby.EmbyMediaSessionProvider
import com.calrolia.tv.source.emby.EmbyPlaybackRepository
import com.calrolia.tv.source.emby.EmbySetupFlow
import java.io.File

/**
 * The Emby backend's bundle for the registry: every member over one [EmbyMediaSessionProvider], with
 * the desktop client profile, away access gated by [entitled], and the comic caches under [comicsDir].
 *
 * It is the bundle `EmbyMediaSource.bundle` builds; `EmbyMediaSource` stays out of the build until
 * the watch-sync planner it also wires (002 `sync/WatchSyncPlanner`) compiles, and then this becomes
 * a call to it.
 */
fun embyMediaSource(
    prefs: AppPrefs,
    classifier: TransportClassifier,
    entitled: suspend () -> Boolean,
    comicsDir: File = File(configDir(), "comics/emby"),
): MediaSourceBundle {
    val profile = EmbyClientProfile.desktop(appVersion())
    val sessions = EmbyMediaSessionProvider(prefs, profile.clientVersion, classifier, isEntitled = entitled)
    return MediaSourceBundle(
        sessionProvider = sessions,
        catalog = EmbyCatalog(sessions),
        playback = EmbyPlaybackRepository(sessions, profile.deviceProfile()),
        setupFlow = EmbySetupFlow(prefs, sessions, profile.clientVersion),
        audio = EmbyAudioPlaybackRepository(sessions, profile.audioContainers()),
        comicCovers = EmbyComicCoverSource(sessions, ComicCoverCache(File(comicsDir, "covers"))),
        comicReader = EmbyComicReaderSource(sessions, ComicPageCache(File(comicsDir, "pages"))),
    )
}
