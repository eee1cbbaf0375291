package com.calrolia.tv

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.source.MediaSourceBundle
import com.calrolia.tv.source.emby.EmbyClientProfile
import com.calrolia.tv.source.emby.EmbyMediaSource
import java.io.File

/**
 * The Emby backend's bundle for the registry ([EmbyMediaSource.bundle]): every member over one session
 * provider, with the desktop client profile, away access gated by [entitled], and the comic caches
 * under [comicsDir].
 */
fun embyMediaSource(
    prefs: AppPrefs,
    classifier: TransportClassifier,
    entitled: suspend () -> Boolean,
    comicsDir: File = File(configDir(), "comics/emby"),
): MediaSourceBundle = EmbyMediaSource.bundle(
    prefs,
    EmbyClientProfile.desktop(appVersion()),
    comicCoverDir = File(comicsDir, "covers"),
    comicPageDir = File(comicsDir, "pages"),
    classifier = classifier,
    isEntitled = entitled,
)
