/*
 * Adapts AppPrefs to AwayLibrariesStore, storing each server's seen libraries as one encoded
 * string and its away-notice dismissal as a boolean, both keyed by the server id that serverKey
 * returns (possibly null).
 */
package com.calrolia.tv.reach

import com.calrolia.tv.data.AppPrefs

/**
 * [AwayLibrariesStore] backed by [AppPrefs]: the seen set and the dismissal are both kept
 * per server.
 */
internal class AppPrefsAwayLibrariesStore(private val prefs: AppPrefs) : AwayLibrariesStore {
    override suspend fun serverKey(): String? = prefs.serverId()
    /**
     * A missing, blank or malformed stored string decodes to an empty list rather than throwing.
     */
    override suspend fun seen(serverKey: String): List<SeenLibrary> =
        decodeSeenLibraries(prefs.seenLibraries(serverKey))
    override suspend fun saveSeen(serverKey: String, libraries: List<SeenLibrary>) =
        prefs.saveSeenLibraries(serverKey, encodeSeenLibraries(libraries))
    override suspend fun dismissed(serverKey: String): Boolean = prefs.awayNoticeDismissed(serverKey)
    override suspend fun setDismissed(serverKey: String, dismissed: Boolean) =
        prefs.saveAwayNoticeDismissed(serverKey, dismissed)
}
