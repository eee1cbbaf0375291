/*
 * Delegates each load, save and clear to the matching AppPrefs call, so the Trakt credential lives
 * wherever AppPrefs keeps it.
 */
package com.calrolia.tv.trakt

import com.calrolia.tv.data.AppPrefs

/** [TraktCredentialStore] backed by [AppPrefs]. */
class AppPrefsTraktCredentialStore(private val prefs: AppPrefs) : TraktCredentialStore {
    override suspend fun load(): TraktCredential? = prefs.traktCredential()
    override suspend fun save(credential: TraktCredential) = prefs.saveTraktCredential(credential)
    override suspend fun clear() = prefs.clearTraktCredential()
}
