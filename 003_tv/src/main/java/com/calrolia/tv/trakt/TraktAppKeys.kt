package com.calrolia.tv.trakt

/**
 * Resolves this build's [TraktApp], or `null` when no key was baked in.
 */
object TraktAppKeys {
    /** True when both Trakt client credentials of this build are non-blank. */
    val configured: Boolean
        get() = TraktBuildKeys.CLIENT_ID.isNotBlank() && TraktBuildKeys.CLIENT_SECRET.isNotBlank()

    /** The build's app if [configured], else `null`. */
    fun app(clientVersion: String): TraktApp? =
        if (configured) TraktApp(TraktBuildKeys.CLIENT_ID, TraktBuildKeys.CLIENT_SECRET, clientVersion) else null
}
