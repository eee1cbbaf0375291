package com.calrolia.tv.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// Device settings and stored credentials, kept in a Preferences DataStore.
class AppPrefs(private val dataStore: DataStore<Preferences>) {

    private val deviceIdKey = stringPreferencesKey("device_id")
    private val serverUrlKey = stringPreferencesKey("server_url")
    // Encrypted at rest via SecretCipher — this key holds a ciphertext blob,
    // never the bare token. See the matching note on remoteScopedTokenKey below.
    private val accessTokenKey = stringPreferencesKey("access_token")
    private val userIdKey = stringPreferencesKey("user_id")
    private val serverIdKey = stringPreferencesKey("server_id")
    private val setupCompleteKey = booleanPreferencesKey("setup_complete")
    private val reachableLibrariesKey = stringSetPreferencesKey("reachable_libraries")
    // Scoped user for remote access. Its password is encrypted at rest, same
    // as accessTokenKey.
    private val scopedUserIdKey = stringPreferencesKey("scoped_remote_user_id")
    private val scopedUserPasswordKey = stringPreferencesKey("scoped_remote_user_password")
    // Null/absent means remote access hasn't been set up yet.
    private val funnelHostnameKey = stringPreferencesKey("funnel_hostname")
    // Encrypted at rest, same as [accessTokenKey].
    private val remoteScopedTokenKey = stringPreferencesKey("remote_scoped_jellyfin_token")
    private val remoteScopedUserIdKey = stringPreferencesKey("remote_scoped_jellyfin_user_id")
    // Device-local opt-in; defaults to off.
    private val personalVideoPreviewsKey = booleanPreferencesKey("personal_video_previews")
    // Device-local: keep running in the background instead of exiting on close.
    // Defaults to false.
    private val closeToTrayKey = booleanPreferencesKey("close_to_tray")
    // Device-local: user opted not to be shown the quit warning.
    private val quitWarningSilencedKey = booleanPreferencesKey("quit_warning_silenced")
    // Remote access turned off locally on this device; cleared by clearSetup().
    private val remoteTurnedOffKey = booleanPreferencesKey("remote_turned_off_locally")

    // Generated once and reused, so the device id stays stable.
    @OptIn(ExperimentalUuidApi::class)
    suspend fun deviceId(): String {
        // The check and the write run inside one edit, so concurrent callers end up with the same
        // id. edit returns the preferences after the update, so the key is present when read.
        return dataStore.edit { prefs ->
            if (prefs[deviceIdKey] == null) prefs[deviceIdKey] = Uuid.random().toString()
        }[deviceIdKey]!!
    }

    suspend fun connection(): StoredConnection? {
        val prefs = dataStore.data.first()
        val url = prefs[serverUrlKey] ?: return null
        val encryptedToken = prefs[accessTokenKey] ?: return null
        val userId = prefs[userIdKey] ?: return null
        // A token that fails to decrypt is treated like a missing connection, so the caller sees
        // null rather than an error.
        val token = SecretCipher.decrypt(encryptedToken) ?: return null
        return StoredConnection(url, token, userId)
    }

    suspend fun isSetupComplete(): Boolean = dataStore.data.first()[setupCompleteKey] ?: false

    suspend fun saveConnection(
        serverUrl: String,
        accessToken: String,
        userId: String,
        serverId: String? = null,
    ) {
        dataStore.edit { prefs ->
            prefs[serverUrlKey] = serverUrl
            prefs[accessTokenKey] = SecretCipher.encrypt(accessToken)
            prefs[userIdKey] = userId
            // A null serverId removes any id kept from an earlier server instead of leaving it
            // behind.
            if (serverId != null) prefs[serverIdKey] = serverId else prefs.remove(serverIdKey)
            // Written in the same edit as the credentials, so setup is never marked complete
            // without them.
            prefs[setupCompleteKey] = true
        }
    }

    suspend fun serverId(): String? = dataStore.data.first()[serverIdKey]

    suspend fun saveServerId(serverId: String) {
        dataStore.edit { it[serverIdKey] = serverId }
    }

    suspend fun reachableLibraries(): Set<String> = dataStore.data.first()[reachableLibrariesKey] ?: emptySet()

    suspend fun saveReachableLibraries(ids: Set<String>) {
        // Replaces the whole stored set; an empty set reads back the same as an absent key.
        dataStore.edit { it[reachableLibrariesKey] = ids }
    }

    suspend fun scopedRemoteUser(): ScopedRemoteCredential? {
        val prefs = dataStore.data.first()
        val id = prefs[scopedUserIdKey] ?: return null
        val encryptedPassword = prefs[scopedUserPasswordKey] ?: return null
        // Both the id and a decryptable password are needed; otherwise null.
        val password = SecretCipher.decrypt(encryptedPassword) ?: return null
        return ScopedRemoteCredential(id, password)
    }

    suspend fun saveScopedRemoteUser(userId: String, password: String) {
        // Both keys are written in one edit, so the id and password are stored together.
        dataStore.edit {
            it[scopedUserIdKey] = userId
            it[scopedUserPasswordKey] = SecretCipher.encrypt(password)
        }
    }

    /**
     * Hostname and a decryptable token are required; the scoped user id may be null.
     */
    suspend fun remoteAccess(): RemoteAccess? {
        val prefs = dataStore.data.first()
        val hostname = prefs[funnelHostnameKey] ?: return null
        val encryptedToken = prefs[remoteScopedTokenKey] ?: return null
        val token = SecretCipher.decrypt(encryptedToken) ?: return null
        return RemoteAccess(
            hostname,
            token,
            prefs[remoteScopedUserIdKey],
        )
    }

    // A null scopedUserId removes any previously stored one.
    suspend fun saveRemoteAccess(
        funnelHostname: String,
        scopedToken: String,
        scopedUserId: String?,
    ) {
        dataStore.edit {
            it[funnelHostnameKey] = funnelHostname
            it[remoteScopedTokenKey] = SecretCipher.encrypt(scopedToken)
            if (scopedUserId != null) it[remoteScopedUserIdKey] = scopedUserId
            else it.remove(remoteScopedUserIdKey)
        }
    }

    suspend fun personalVideoPreviews(): Boolean = dataStore.data.first()[personalVideoPreviewsKey] ?: false

    suspend fun savePersonalVideoPreviews(enabled: Boolean) {
        dataStore.edit { it[personalVideoPreviewsKey] = enabled }
    }

    suspend fun closeToTray(): Boolean = dataStore.data.first()[closeToTrayKey] ?: false

    /**
     * Emits the current value and again on each DataStore change, false while unset.
     */
    val closeToTrayFlow: Flow<Boolean>
        get() = dataStore.data.map { it[closeToTrayKey] ?: false }

    suspend fun saveCloseToTray(enabled: Boolean) {
        dataStore.edit {
            // Off removes the key rather than storing false; readers default to false, so both
            // mean the same.
            if (enabled) it[closeToTrayKey] = true else it.remove(closeToTrayKey)
        }
    }

    suspend fun quitWarningSilenced(): Boolean = dataStore.data.first()[quitWarningSilencedKey] ?: false

    suspend fun saveQuitWarningSilenced(silenced: Boolean) {
        dataStore.edit {
            if (silenced) it[quitWarningSilencedKey] = true else it.remove(quitWarningSilencedKey)
        }
    }

    suspend fun remoteTurnedOff(): Boolean = dataStore.data.first()[remoteTurnedOffKey] ?: false

    suspend fun saveRemoteTurnedOff(off: Boolean) {
        dataStore.edit {
            if (off) it[remoteTurnedOffKey] = true else it.remove(remoteTurnedOffKey)
        }
    }

    /**
     * Device-local keys (device id, video previews, close-to-tray, quit warning) are left in
     * place, so they survive a reset; remoteTurnedOff is cleared with the rest.
     */
    suspend fun clearSetup() {
        dataStore.edit { prefs ->
            prefs.remove(serverUrlKey)
            prefs.remove(accessTokenKey)
            prefs.remove(userIdKey)
            prefs.remove(serverIdKey)
            prefs.remove(setupCompleteKey)
            prefs.remove(reachableLibrariesKey)
            prefs.remove(scopedUserIdKey)
            prefs.remove(scopedUserPasswordKey)
            prefs.remove(funnelHostnameKey)
            prefs.remove(remoteScopedTokenKey)
            prefs.remove(remoteScopedUserIdKey)
            prefs.remove(remoteTurnedOffKey)
        }
    }
}
