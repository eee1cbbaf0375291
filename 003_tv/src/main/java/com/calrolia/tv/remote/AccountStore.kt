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

/**
 * Persists the app's account session so it survives restarts.
 *
 * Exposes a single `Flow` of the current state plus `suspend` setters. The session token is
 * stored encrypted via [SecretCipher]; [sessionToken] is a one-shot suspend read that decrypts it.
 */
class AccountStore(private val dataStore: DataStore<Preferences>) {
    /**
     * These names are the stored keys; renaming one leaves existing values unread.
     */
    private val accountIdKey = stringPreferencesKey("cp_account_id")
    private val tokenKey = stringPreferencesKey("cp_session_token")
    private val emailKey = stringPreferencesKey("cp_email")
    private val entitledKey = booleanPreferencesKey("cp_entitled")
    private val originKey = stringPreferencesKey("cp_session_origin")

    /**
     * Only the token decides sign-in, so an origin left without a token reads as null; a missing
     * entitlement reads as false.
     */
    val state: Flow<AccountState> = dataStore.data.map { prefs ->
        AccountState(
            signedIn = prefs[tokenKey] != null,
            email = prefs[emailKey],
            entitled = prefs[entitledKey] ?: false,
            origin = prefs[tokenKey]?.let { SessionOrigin.fromWire(prefs[originKey]) }
        )
    }

    /** The decrypted session token (or `null` when signed out). */
    suspend fun sessionToken(): String? =
        dataStore.data.first()[tokenKey]?.let { SecretCipher.decrypt(it) }

    suspend fun accountId(): String? = dataStore.data.first()[accountIdKey]

    suspend fun saveSession(
        accountId: String,
        sessionToken: String,
        email: String,
        entitled: Boolean,
        origin: SessionOrigin = SessionOrigin.SIGN_IN,
    ) {
        // One edit applies all five fields at once, so collectors of state never see a token
        // without its email or origin.
        dataStore.edit { prefs ->
            prefs[accountIdKey] = accountId
            // Only the encrypted form is stored; state never decrypts it.
            prefs[tokenKey] = SecretCipher.encrypt(sessionToken)
            prefs[emailKey] = email
            prefs[entitledKey] = entitled
            prefs[originKey] = origin.wire
        }
    }

    /** Updates only the cached entitlement. */
    suspend fun saveEntitled(entitled: Boolean) {
        // Writes whether or not a session exists.
        dataStore.edit { prefs -> prefs[entitledKey] = entitled }
    }

    /** Sign-out: removes every stored account session field. */
    suspend fun clear() {
        // One edit, so observers get a single signed-out emission.
        dataStore.edit { prefs ->
            prefs.remove(accountIdKey)
            prefs.remove(tokenKey)
            prefs.remove(emailKey)
            prefs.remove(entitledKey)
            prefs.remove(originKey)
        }
    }
}
