package com.calrolia.tv.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.calrolia.tv.offline.DownloadQuality
import com.calrolia.tv.offline.DownloadSettings
import com.calrolia.tv.server.ServerCapabilities
import com.calrolia.tv.server.ServerIdentity
import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.backendKindOrJellyfin
import com.calrolia.tv.source.wireName
import com.calrolia.tv.trakt.TraktCredential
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
    internal val closeToTrayKey = booleanPreferencesKey("close_to_tray")
    // Device-local: user opted not to be shown the quit warning.
    private val quitWarningSilencedKey = booleanPreferencesKey("quit_warning_silenced")
    // Remote access turned off locally on this device; cleared by clearSetup().
    private val remoteTurnedOffKey = booleanPreferencesKey("remote_turned_off_locally")
    // The backend behind the stored connection, as its wire name; absent reads as Jellyfin.
    private val backendKindKey = stringPreferencesKey("backend_kind")
    // The backend behind the stored remote access, as its wire name; absent reads as Jellyfin.
    private val remoteServerKindKey = stringPreferencesKey("remote_server_kind")
    // Encrypted at rest, same as [accessTokenKey]: the scoped token last reported upstream.
    private val reportedScopedTokenKey = stringPreferencesKey("reported_scoped_token")
    // Only a denial is stored (see applyRemoteControlAllowed). Device-local.
    internal val remoteControlDeniedKey = booleanPreferencesKey("remote_control_denied")
    internal val remoteDesiredSeenAtKey = stringPreferencesKey("remote_desired_seen_at")
    private val hubYieldKey = stringPreferencesKey("hub_yield")
    // Sorted, comma-separated port numbers (see savePendingFunnelPorts/parsePendingFunnelPorts).
    internal val pendingFunnelPortsKey = stringPreferencesKey("pending_funnel_ports")
    // Scoped re-issue markers of ScopedAccessHealer: the attempt counter and the pending-since
    // time of the first ask.
    private val reissueAttemptsKey = intPreferencesKey("reissue_attempts")
    private val reissuePendingSinceKey = longPreferencesKey("reissue_pending_since")
    private val rememberedMemberIdKey = stringPreferencesKey("remembered_member_id")
    // What the media server called itself (ServerIdentity), one key per field.
    private val serverProductNameKey = stringPreferencesKey("server_product_name")
    private val serverNameKey = stringPreferencesKey("server_name")
    private val serverWireVersionKey = stringPreferencesKey("server_wire_version")
    private val serverCalroliaVersionKey = stringPreferencesKey("server_calrolia_version")
    // The server's capability tokens, as ServerCapabilities.encode writes them.
    internal val serverCapabilitiesKey = stringPreferencesKey("server_capabilities")
    // RemoteLinkMemory.encode() of the measured links back to the server.
    internal val remoteLinkMemoryKey = stringPreferencesKey("remote_link_memory")
    // Device-local: the chosen away quality, as its wire value; absent reads as the default.
    private val awayQualityKey = stringPreferencesKey("away_quality")
    // Device-local opt-in; only true is stored (see applyVolumeNormalization).
    internal val volumeNormalizationKey = booleanPreferencesKey("volume_normalization")
    // Server ids whose migration offer has been answered.
    private val migrationOfferAnsweredKey = stringSetPreferencesKey("migration_offer_answered")
    // Trakt credential. Both tokens are encrypted at rest, same as [accessTokenKey].
    private val traktAccessTokenKey = stringPreferencesKey("trakt_access_token")
    private val traktRefreshTokenKey = stringPreferencesKey("trakt_refresh_token")
    private val traktExpiresAtKey = longPreferencesKey("trakt_expires_at_epoch_ms")
    private val traktUserNameKey = stringPreferencesKey("trakt_user_name")

    // Kept per server: the server key is appended to the key name.
    private fun seenLibrariesKey(serverKey: String) = stringPreferencesKey("away_seen_libraries:$serverKey")
    private fun awayNoticeDismissedKey(serverKey: String) = booleanPreferencesKey("away_notice_dismissed:$serverKey")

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
        return StoredConnection(url, token, userId, backendKindOrJellyfin(prefs[backendKindKey]))
    }

    suspend fun isSetupComplete(): Boolean = dataStore.data.first()[setupCompleteKey] ?: false

    suspend fun saveConnection(
        serverUrl: String,
        accessToken: String,
        userId: String,
        serverId: String? = null,
        backendKind: BackendKind = BackendKind.JELLYFIN,
    ) {
        dataStore.edit { prefs ->
            prefs[serverUrlKey] = serverUrl
            prefs[accessTokenKey] = SecretCipher.encrypt(accessToken)
            prefs[userIdKey] = userId
            prefs[backendKindKey] = backendKind.wireName()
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
            backendKindOrJellyfin(prefs[remoteServerKindKey]),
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

    /** Whether music plays with loudness normalization; false while unset. */
    val volumeNormalizationFlow: Flow<Boolean>
        get() = VolumeNormalizationFlow(dataStore.data, this)

    suspend fun saveVolumeNormalization(enabled: Boolean) {
        dataStore.edit { applyVolumeNormalization(it, enabled) }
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

    // Recorded before the remote access itself is saved; remoteAccess() reads it back.
    suspend fun saveRemoteServerKind(kind: BackendKind) {
        dataStore.edit { it[remoteServerKindKey] = kind.wireName() }
    }

    // A token that fails to decrypt reads as null, as for the connection.
    suspend fun reportedScopedToken(): String? =
        dataStore.data.first()[reportedScopedTokenKey]?.let { SecretCipher.decrypt(it) }

    suspend fun saveReportedScopedToken(token: String) {
        dataStore.edit { it[reportedScopedTokenKey] = SecretCipher.encrypt(token) }
    }

    // Allowed unless a denial is stored.
    suspend fun remoteControlAllowed(): Boolean = dataStore.data.first()[remoteControlDeniedKey] != true

    suspend fun saveRemoteControlAllowed(allowed: Boolean) {
        dataStore.edit { applyRemoteControlAllowed(it, allowed) }
    }

    suspend fun remoteDesiredSeenAt(): String? = dataStore.data.first()[remoteDesiredSeenAtKey]

    suspend fun saveRemoteDesiredSeenAt(stamp: String?) {
        dataStore.edit { applyRemoteDesiredSeenAt(it, stamp) }
    }

    suspend fun hubYield(): String? = dataStore.data.first()[hubYieldKey]

    suspend fun saveHubYield(value: String?) {
        dataStore.edit { it.saveHubYield(value, hubYieldKey) }
    }

    suspend fun pendingFunnelPorts(): Set<Int> = parsePendingFunnelPorts(dataStore.data.first()[pendingFunnelPortsKey])

    suspend fun savePendingFunnelPorts(ports: Set<Int>) {
        dataStore.edit { it.savePendingFunnelPorts(ports, pendingFunnelPortsKey) }
    }

    // Zero while unset; only a positive count is stored.
    suspend fun reissueAttempts(): Int = dataStore.data.first()[reissueAttemptsKey] ?: 0

    suspend fun saveReissueAttempts(attempts: Int) {
        dataStore.edit { it.saveReissueAttempts(attempts, reissueAttemptsKey) }
    }

    suspend fun reissuePendingSince(): Long? = dataStore.data.first()[reissuePendingSinceKey]

    // A null time removes the marker.
    suspend fun saveReissuePendingSince(epochMillis: Long?) {
        dataStore.edit { it.saveReissuePendingSince(epochMillis, reissuePendingSinceKey) }
    }

    suspend fun rememberedMemberId(): String? = dataStore.data.first()[rememberedMemberIdKey]

    // A null or blank id forgets the remembered member.
    suspend fun saveRememberedMemberId(memberId: String?) {
        dataStore.edit { it.saveRememberedMemberId(memberId, rememberedMemberIdKey) }
    }

    /**
     * Never null: with nothing stored every field is null ([ServerIdentity.EMPTY]).
     */
    suspend fun serverIdentity(): ServerIdentity {
        val prefs = dataStore.data.first()
        return ServerIdentity(
            productName = prefs[serverProductNameKey],
            serverName = prefs[serverNameKey],
            wireVersion = prefs[serverWireVersionKey],
            calroliaVersion = prefs[serverCalroliaVersionKey],
        )
    }

    /**
     * Replaces the stored identity in one edit; a null field removes its key. With
     * [keepCalroliaVersion] the stored Calrolia version is left as it is, for a caller that did
     * not read one.
     */
    suspend fun saveServerIdentity(identity: ServerIdentity, keepCalroliaVersion: Boolean = false) {
        dataStore.edit { prefs ->
            prefs.putOrRemove(serverProductNameKey, identity.productName)
            prefs.putOrRemove(serverNameKey, identity.serverName)
            prefs.putOrRemove(serverWireVersionKey, identity.wireVersion)
            if (!keepCalroliaVersion) prefs.putOrRemove(serverCalroliaVersionKey, identity.calroliaVersion)
        }
    }

    // Empty while unset.
    suspend fun serverCapabilities(): Set<String> =
        ServerCapabilities.parse(dataStore.data.first()[serverCapabilitiesKey])

    suspend fun saveServerCapabilities(tokens: Set<String>) {
        dataStore.edit { applyServerCapabilities(it, tokens) }
    }

    // The encoded RemoteLinkMemory, or null when none is stored.
    suspend fun remoteLinkMemory(): String? = dataStore.data.first()[remoteLinkMemoryKey]

    suspend fun saveRemoteLinkMemory(encoded: String) {
        dataStore.edit { applyRemoteLinkMemory(it, encoded) }
    }

    // An unset or unknown value reads as AwayQuality.DEFAULT.
    suspend fun awayQuality(): AwayQuality = AwayQuality.fromWire(dataStore.data.first()[awayQualityKey])

    suspend fun saveAwayQuality(quality: AwayQuality) {
        dataStore.edit { it[awayQualityKey] = quality.wire }
    }

    suspend fun migrationOfferAnswered(serverId: String): Boolean =
        serverId in (dataStore.data.first()[migrationOfferAnsweredKey] ?: emptySet())

    suspend fun rememberMigrationOfferAnswered(serverId: String) {
        dataStore.edit { it[migrationOfferAnsweredKey] = (it[migrationOfferAnsweredKey] ?: emptySet()) + serverId }
    }

    // The encoded seen-library set of [serverKey], or null when none is stored.
    suspend fun seenLibraries(serverKey: String): String? = dataStore.data.first()[seenLibrariesKey(serverKey)]

    // An empty encoding removes the key.
    suspend fun saveSeenLibraries(serverKey: String, encoded: String) {
        dataStore.edit {
            if (encoded.isEmpty()) it.remove(seenLibrariesKey(serverKey)) else it[seenLibrariesKey(serverKey)] = encoded
        }
    }

    suspend fun awayNoticeDismissed(serverKey: String): Boolean =
        dataStore.data.first()[awayNoticeDismissedKey(serverKey)] ?: false

    suspend fun saveAwayNoticeDismissed(serverKey: String, dismissed: Boolean) {
        dataStore.edit {
            if (dismissed) it[awayNoticeDismissedKey(serverKey)] = true else it.remove(awayNoticeDismissedKey(serverKey))
        }
    }

    /**
     * The access token, the refresh token and the expiry are all needed, and both tokens must
     * decrypt; otherwise null.
     */
    suspend fun traktCredential(): TraktCredential? {
        val prefs = dataStore.data.first()
        val encryptedAccess = prefs[traktAccessTokenKey] ?: return null
        val encryptedRefresh = prefs[traktRefreshTokenKey] ?: return null
        val expiresAt = prefs[traktExpiresAtKey] ?: return null
        val accessToken = SecretCipher.decrypt(encryptedAccess) ?: return null
        val refreshToken = SecretCipher.decrypt(encryptedRefresh) ?: return null
        return TraktCredential(accessToken, refreshToken, expiresAt, prefs[traktUserNameKey])
    }

    // All keys are written in one edit; a null user name removes any stored one.
    suspend fun saveTraktCredential(credential: TraktCredential) {
        dataStore.edit {
            it[traktAccessTokenKey] = SecretCipher.encrypt(credential.accessToken)
            it[traktRefreshTokenKey] = SecretCipher.encrypt(credential.refreshToken)
            it[traktExpiresAtKey] = credential.expiresAtEpochMs
            it.putOrRemove(traktUserNameKey, credential.userName)
        }
    }

    suspend fun clearTraktCredential() {
        dataStore.edit { it.removeTraktCredential() }
    }

    /**
     * Forgets the state that belonged to the previous server, after the connection to another
     * server has been saved: its libraries, scoped remote user, remote access and the markers
     * that go with it, the remembered member, and what the server told about itself (identity,
     * capabilities) and its measured links. The new connection, device-local keys,
     * remoteTurnedOff, the Trakt credential and the entries kept per server id are left in place.
     */
    suspend fun forgetPreviousServerState() {
        dataStore.edit { it.removePreviousServerState() }
    }

    /**
     * Device-local keys (device id, video previews, close-to-tray, quit warning, away quality,
     * volume normalization, remote-control denial) are left in place, so they survive a reset,
     * and so are the entries kept per server id (migration offer, seen libraries, away-notice
     * dismissal); remoteTurnedOff is cleared with the rest, the Trakt credential included.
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
            prefs.remove(backendKindKey)
            prefs.removePreviousServerState()
            prefs.removeTraktCredential()
        }
    }

    // ---- settings: this device's playback and menu choices ----
    private val autoPlayNextKey = booleanPreferencesKey("auto_play_next")
    private val skipPromptsKey = booleanPreferencesKey("skip_prompts")
    private val audioLanguageKey = stringPreferencesKey("audio_language")
    private val favoritesRowKey = booleanPreferencesKey("favorites_row_enabled")

    /** Off unless chosen, as [com.calrolia.tv.player.PlaybackPrefs.autoPlayNext] starts. */
    suspend fun autoPlayNext(): Boolean = dataStore.data.first()[autoPlayNextKey] ?: false

    suspend fun saveAutoPlayNext(on: Boolean) {
        dataStore.edit { it[autoPlayNextKey] = on }
    }

    /** On unless chosen off, as [com.calrolia.tv.player.PlaybackPrefs.skipPrompts] starts. */
    suspend fun skipPrompts(): Boolean = dataStore.data.first()[skipPromptsKey] ?: true

    suspend fun saveSkipPrompts(on: Boolean) {
        dataStore.edit { it[skipPromptsKey] = on }
    }

    /** The chosen audio language code, or null to follow this device. */
    suspend fun audioLanguage(): String? = dataStore.data.first()[audioLanguageKey]

    suspend fun saveAudioLanguage(code: String?) {
        dataStore.edit { it.saveAudioLanguage(code, audioLanguageKey) }
    }

    suspend fun favoritesRowEnabled(): Boolean = dataStore.data.first()[favoritesRowKey] ?: false

    suspend fun saveFavoritesRowEnabled(enabled: Boolean) {
        dataStore.edit { it.saveFavoritesRowEnabled(enabled, favoritesRowKey) }
    }

    /** Reset app: every stored key goes, the connection and this device's choices alike. */
    suspend fun clearAll() {
        dataStore.edit { it.clear() }
    }

    private fun MutablePreferences.removePreviousServerState() {
        remove(reachableLibrariesKey)
        remove(scopedUserIdKey)
        remove(scopedUserPasswordKey)
        remove(funnelHostnameKey)
        remove(remoteScopedTokenKey)
        remove(remoteScopedUserIdKey)
        remove(remoteServerKindKey)
        remove(reportedScopedTokenKey)
        remove(remoteDesiredSeenAtKey)
        remove(hubYieldKey)
        remove(pendingFunnelPortsKey)
        remove(reissueAttemptsKey)
        remove(reissuePendingSinceKey)
        remove(rememberedMemberIdKey)
        remove(serverProductNameKey)
        remove(serverNameKey)
        remove(serverWireVersionKey)
        remove(serverCalroliaVersionKey)
        remove(serverCapabilitiesKey)
        remove(remoteLinkMemoryKey)
    }

    private fun MutablePreferences.removeTraktCredential() {
        remove(traktAccessTokenKey)
        remove(traktRefreshTokenKey)
        remove(traktExpiresAtKey)
        remove(traktUserNameKey)
    }

    // ---- downloads ----
    private val downloadQualityKey = stringPreferencesKey("download_quality")
    private val downloadBudgetKey = longPreferencesKey("download_budget_bytes")
    private val downloadKeepEpisodesKey = intPreferencesKey("download_keep_episodes")

    /** The download settings: default quality, storage budget and episodes kept per series; the defaults while unset. */
    suspend fun downloadSettings(): DownloadSettings = dataStore.data.first().let { p ->
        DownloadSettings(
            defaultQuality = p[downloadQualityKey]?.let { name -> DownloadQuality.entries.firstOrNull { it.name == name } } ?: DownloadQuality.DEFAULT,
            budgetBytes = p[downloadBudgetKey],
            keepLastEpisodes = p[downloadKeepEpisodesKey],
        )
    }

    suspend fun saveDownloadSettings(settings: DownloadSettings) {
        dataStore.edit {
            it[downloadQualityKey] = settings.defaultQuality.name
            it.putOrRemove(downloadBudgetKey, settings.budgetBytes)
            it.putOrRemove(downloadKeepEpisodesKey, settings.keepLastEpisodes)
        }
    }

    private fun <T : Any> MutablePreferences.putOrRemove(key: Preferences.Key<T>, value: T?) {
        if (value != null) this[key] = value else remove(key)
    }
}
