/*
 * Keeps one signed-in account in a Preferences DataStore. saveSession writes all four keys,
 * saveEntitled changes only the entitlement, and clear removes all four. The token goes through
 * SecretCipher.encrypt on write and decrypt on read, and state treats any stored token as signed
 * in.
 */
package com.calrolia.tv.remote

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.calrolia.tv.data.SecretCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Persists the account session + cached entitlement; the session token is stored encrypted. */
class AccountStore(private val dataStore: DataStore<Preferences>) {

    private val accountIdKey = stringPreferencesKey("cp_account_id")
    private val tokenKey = stringPreferencesKey("cp_session_token")
    private val emailKey = stringPreferencesKey("cp_email")
    private val entitledKey = booleanPreferencesKey("cp_entitled")

    /**
     * Re-emits on every DataStore change, and entitled falls back to false when its key is absent.
     */
    val state: Flow<AccountState> = dataStore.data.map { p ->
        AccountState(
            signedIn = p[tokenKey] != null,
            email = p[emailKey],
            entitled = p[entitledKey] ?: false,
        )
    }

    /**
     * Reads only the current snapshot, and skips decrypt and returns null when no token is stored.
     */
    suspend fun sessionToken(): String? = dataStore.data.first()[tokenKey]?.let { SecretCipher.decrypt(it) }

    suspend fun accountId(): String? = dataStore.data.first()[accountIdKey]

    /** Stores a new session. */
    suspend fun saveSession(accountId: String, sessionToken: String, email: String, entitled: Boolean) {
        // One edit applies the four writes as a single update, so state sees them together.
        dataStore.edit { p ->
            p[accountIdKey] = accountId
            p[tokenKey] = SecretCipher.encrypt(sessionToken)
            p[emailKey] = email
            p[entitledKey] = entitled
        }
    }

    /** Updates just the cached entitlement. */
    suspend fun saveEntitled(entitled: Boolean) {
        dataStore.edit { p -> p[entitledKey] = entitled }
    }

    /** Sign out — drop the session and the cached entitlement. */
    suspend fun clear() {
        // Removing the keys makes signedIn false and lets entitled fall back to false.
        dataStore.edit { p ->
            p.remove(accountIdKey); p.remove(tokenKey); p.remove(emailKey); p.remove(entitledKey)
        }
    }
}
