package com.calrolia.tv.trakt

/**
 * This app's registered Trakt application: its credentials plus the client
 * version. See [TraktAppKeys] for how they reach a build.
 */
data class TraktApp(val clientId: String, val clientSecret: String, val clientVersion: String)
