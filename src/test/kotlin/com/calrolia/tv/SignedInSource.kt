package com.calrolia.tv

import com.calrolia.tv.data.AppPrefs

/** The program's media source over [prefs] (built as its start builds it), signed in to [serverUrl] as [user] through the setup flow, as the wizard leaves it. */
suspend fun signedInSource(prefs: AppPrefs, serverUrl: String, user: String = "alice", password: String = "alice-pass"): MediaSource =
    openMediaSource(prefs).also {
        it.bundle.setupFlow.selectServer(serverUrl)
        it.bundle.setupFlow.signInWithPassword(user, password)
    }
