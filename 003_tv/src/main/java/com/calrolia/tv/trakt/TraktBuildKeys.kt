package com.calrolia.tv.trakt

/**
 * This build's own Trakt application credentials; blank when none were configured.
 */
object TraktBuildKeys {
    /**
     * Both values must be non-blank for TraktAppKeys.app to return a TraktApp.
     */
    const val CLIENT_ID: String = ""
    const val CLIENT_SECRET: String = ""
}
