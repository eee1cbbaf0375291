package com.calrolia.tv

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.source.MediaSourceBundle
import com.calrolia.tv.source.plex.PlexClientProfile
import com.calrolia.tv.source.plex.PlexMediaSource

/** The plex.tv address (PIN links, the account's servers): the `calrolia.plex_tv_url` setting, else plex.tv itself. */
fun plexTvUrl(): String =
    (System.getProperty("calrolia.plex_tv_url") ?: System.getenv("CALROLIA_PLEX_TV_URL"))?.trim()?.ifEmpty { null }
        ?: "https://plex.tv"

/** The Plex backend over [prefs], as this desktop build reports itself to the server. */
fun plexMediaSource(prefs: AppPrefs): MediaSourceBundle =
    PlexMediaSource.bundle(prefs, PlexClientProfile.desktop(appVersion()), plexTvUrl())
