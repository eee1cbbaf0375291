package com.calrolia.tv.trakt

interface TraktCredentialStore {
    /** Null when no one here has connected Trakt. */
    suspend fun load(): TraktCredential?
    suspend fun save(credential: TraktCredential)
    suspend fun clear()
    /**
     * The empty companion lets extension functions be declared on TraktCredentialStore itself.
     */
    companion object
}
