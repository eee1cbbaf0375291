package com.calrolia.tv.data

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.withContext
import org.jellyfin.sdk.api.client.exception.InvalidStatusException
import org.jellyfin.sdk.api.client.extensions.libraryApi
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.model.api.AuthenticateUserByName
import org.jellyfin.sdk.model.api.CreateUserByName
import org.jellyfin.sdk.model.api.UpdateUserPassword
import org.jellyfin.sdk.model.serializer.toUUID

/**
 * Manages the dedicated `Calrolia Remote` Jellyfin user used for watch-from-anywhere. The user is
 * scoped to the allowed libraries through its policy (`enabledFolders` with `enableAllFolders`
 * off), and its password is kept in [ScopedCredentialStore].
 *
 * Every call runs on [ioDispatcher].
 */
class LibraryScopeRepository(private val provider: JellyfinClientProvider) {

    /**
     * Whether the currently signed-in account holds Jellyfin's administrator policy flag.
     */
    suspend fun isCurrentUserAdmin(): Boolean = withContext(ioDispatcher) {
        val s = provider.session()
        val me by s.api.userApi.getCurrentUser()
        me.policy?.isAdministrator == true
    }

    /**
     * Whether a user named `Calrolia Remote` exists on the server.
     */
    suspend fun scopedRemoteUserExists(): Boolean = withContext(ioDispatcher) {
        val s = provider.session()
        val users by s.api.userApi.getUsers()
        users.any { it.name == "Calrolia Remote" }
    }

    /**
     * Returns `null` when every enabled account has a password, otherwise an explanation naming the
     * enabled accounts without one. Disabled accounts do not count.
     *
     * Fails closed: if the users cannot be read, a refusal message is returned instead of `null`.
     * Cancellation is rethrown.
     */
    suspend fun passwordHygieneRefusal(): String? = withContext(ioDispatcher) {
        val users = try {
            val s = provider.session()
            val list by s.api.userApi.getUsers()
            list
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return@withContext "Calrolia could not check whether your Jellyfin accounts have passwords, so it has not " +
                "published your server. Make sure Jellyfin is running on this PC, then try again."
        }
        // A user with no policy counts as enabled. A blank or null name falls back to the user id,
        // so every passwordless account is still listed.
        val passwordless = users.filter { !it.hasPassword && it.policy?.isDisabled != true }
            .map { dto -> dto.name?.takeIf { n -> n.isNotBlank() } ?: dto.id.toString() }
        if (passwordless.isEmpty()) {
            null
        } else {
            "Watch-from-anywhere publishes your server at a public web address, and anyone who " +
                "finds it reaches your Jellyfin sign-in page. No password is set on: " +
                passwordless.joinToString(", ") + ". Set a password for each one in your " +
                "Jellyfin dashboard, under Users, then try again."
        }
    }

    /**
     * Deletes the `Calrolia Remote` user if it exists.
     *
     * Throws if the signed-in account is not an administrator. Returns true both when the user was
     * deleted and when it did not exist.
     */
    suspend fun removeScopedRemoteUser(): Boolean = withContext(ioDispatcher) {
        val s = provider.session()
        val me by s.api.userApi.getCurrentUser()
        if (me.policy?.isAdministrator != true) {
            throw IllegalStateException(
                "Removing the Calrolia remote user needs your Jellyfin admin sign-in. In Settings, " +
                    "choose Change server, sign in with your Jellyfin admin user, then try again.",
            )
        }
        val users by s.api.userApi.getUsers()
        // When no user has this name, there is nothing to delete, so the call counts as success.
        val existing = users.firstOrNull { u -> u.name == "Calrolia Remote" } ?: return@withContext true
        s.api.userApi.deleteUser(existing.id)
        true
    }

    /**
     * Creates the `Calrolia Remote` user if needed, scopes its policy to the allowed library ids, and
     * resolves the password it signs in with.
     *
     * Throws if the signed-in account is not an administrator. Ids that do not match a media folder
     * on the server are reported in the result instead of being scoped. If the policy update or the
     * credential publish fails for a user created by this call, the user is deleted again before the
     * failure is rethrown.
     */
    @OptIn(ExperimentalUuidApi::class)
    suspend fun ensureScopedRemoteUser(allowedLibraryIds: Set<String>): ScopedRemoteUser =
        withContext(ioDispatcher) {
            val s = provider.session()

            val me by s.api.userApi.getCurrentUser()
            if (me.policy?.isAdministrator != true) {
                throw IllegalStateException(
                    "Watch-from-anywhere setup needs your Jellyfin admin sign-in. In Settings, choose Change " +
                        "server, sign in with your Jellyfin admin user, then try again.",
                )
            }

            // Sort each allowed id into a known media folder UUID or the unmapped set.
            val folders by s.api.libraryApi.getMediaFolders()
            // If the server reports no media folders, every allowed id ends up unmapped.
            val knownFolderIds = folders.items.orEmpty().map { it.id }.toSet()
            val recognized = linkedMapOf<String, UUID>()
            val unmapped = linkedSetOf<String>()
            allowedLibraryIds.forEach { raw ->
                val uuid = runCatching { raw.toUUID() }.getOrNull()
                if (uuid != null && uuid in knownFolderIds) {
                    recognized[raw] = uuid
                    return@forEach
                }
                unmapped += raw
            }
            // This list can be empty. With enableAllFolders off, the user then sees no libraries.
            val enabledFolders = recognized.values.toList()

            val users by s.api.userApi.getUsers()
            val existing = users.firstOrNull { it.name == "Calrolia Remote" }
            val created = existing == null
            // The password is generated before the create call and passed to it, so a newly
            // created user signs in with it without a separate password update.
            val mintedAtCreate = if (created) generateCredential() else null
            val user = existing ?: run {
                val fresh by s.api.userApi.createUserByName(
                    CreateUserByName("Calrolia Remote", mintedAtCreate),
                )
                fresh
            }
            val userId = user.id

            // A created user publishes its new password. An existing user reuses the password stored
            // under its own id if it still signs in, then the one stored under the signed-in account,
            // and otherwise gets a fresh password.
            var mustPublish = created
            val credential = mintedAtCreate ?: run {
                val fromCanonical = readSharedCredential(s, userId)
                // The scoped user's own stored password is tried first and accepted only if it
                // still signs in. The signed-in account's copy is read inside runCatching, so a
                // failed read there never blocks a password that works. If that copy differs or is
                // missing, the password is published again so both stores match.
                if (fromCanonical != null && credentialWorks(s, fromCanonical)) {
                    val fromLegacy = runCatching { readSharedCredential(s, s.userId) }.getOrNull()
                    // Comparing with null here also counts a missing or unreadable copy as
                    // different.
                    if (fromLegacy != fromCanonical) {
                        mustPublish = true
                    }
                    return@run fromCanonical
                }
                val fromLegacy = readSharedCredential(s, s.userId)
                // A password equal to the rejected scoped-user copy is not tried again, which
                // saves an authentication that cannot succeed.
                if (fromLegacy != null && fromLegacy != fromCanonical && credentialWorks(s, fromLegacy)) {
                    mustPublish = true
                    return@run fromLegacy
                }
                // Neither stored password signs in, so a new one is set on the server before the
                // policy update. If the policy update fails later, an existing user keeps this new
                // password.
                mustPublish = true
                generateCredential().also { fresh ->
                    s.api.userApi.updateUserPassword(userId, UpdateUserPassword(null, null, fresh, false))
                }
            }

            val basePolicy = user.policy
                ?: error("Jellyfin returned user 'Calrolia Remote' with no policy to scope; refusing to fabricate one")
            val scopedPolicy = basePolicy.copy(
                // Turned off so the enabledFolders whitelist binds.
                enableAllFolders = false,
                // The allowlist scope itself (may be empty).
                enabledFolders = enabledFolders,
                isAdministrator = false,
                isDisabled = false,
                enableRemoteControlOfOtherUsers = false,
                enableRemoteAccess = true,
                enabledChannels = emptyList(),
                enableContentDeletion = false,
                enableContentDeletionFromFolders = emptyList(),
                enableAllChannels = false,
            )
            // On failure, only a user created by this call is deleted; an existing user is left in
            // place. The delete runs inside runCatching, so a failed delete cannot hide the
            // original error, which is always rethrown.
            try {
                s.api.userApi.updateUserPolicy(userId, scopedPolicy)
            } catch (t: Throwable) {
                if (created) {
                    runCatching { s.api.userApi.deleteUser(userId) }
                }
                throw t
            }
            // When the scoped user's password works and the signed-in account already holds the
            // same value, nothing is written.
            if (mustPublish) {
                try {
                    publishSharedCredential(s, userId, credential)
                } catch (t: Throwable) {
                    if (created) {
                        runCatching { s.api.userApi.deleteUser(userId) }
                    }
                    throw t
                }
            }

            ScopedRemoteUser(
                userId = userId.toString(),
                name = "Calrolia Remote",
                credential = credential,
                created = created,
                confirmedLibraryIds = recognized.keys.toSet(),
                unmappedIds = unmapped.toSet(),
            )
        }

    /**
     * Authenticates `Calrolia Remote` with [credential] and returns the access token. Throws if
     * Jellyfin returns no token.
     */
    suspend fun mintScopedAccessToken(credential: String): String = withContext(ioDispatcher) {
        val s = provider.session()
        val result by s.api.userApi.authenticateUserByName(
            AuthenticateUserByName(username = "Calrolia Remote", pw = credential),
        )
        // A successful response without a token is treated as a failure, not returned as an empty
        // token.
        result.accessToken ?: throw IllegalStateException(
            "Jellyfin returned no access token authenticating the scoped remote user 'Calrolia Remote'.",
        )
    }

    /** Two random UUIDs concatenated, without dashes. */
    @OptIn(ExperimentalUuidApi::class)
    private fun generateCredential(): String =
        (Uuid.random().toString() + Uuid.random().toString()).replace("-", "")

    private suspend fun readSharedCredential(s: JellyfinSession, ownerUserId: UUID): String? =
        ScopedCredentialStore.read(s.api, ownerUserId)

    /**
     * Stores the password under the scoped user's id and, when the signed-in account differs, under
     * the signed-in account's id as well.
     */
    private suspend fun publishSharedCredential(s: JellyfinSession, scopedUserId: UUID, password: String) {
        writeSharedCredential(s, scopedUserId, password)
        // This check skips a second write to the same store when the signed-in account is the
        // scoped user itself.
        if (s.userId == scopedUserId) return
        writeSharedCredential(s, s.userId, password)
    }

    private suspend fun writeSharedCredential(
        s: JellyfinSession,
        bucketUserId: java.util.UUID,
        password: String,
    ) {
        ScopedCredentialStore.write(s.api, bucketUserId, password)
    }

    /**
     * Whether [password] signs `Calrolia Remote` in. A 401 means it does not; any other failure is
     * rethrown.
     */
    private suspend fun credentialWorks(s: JellyfinSession, password: String): Boolean = try {
        s.api.userApi.authenticateUserByName(
            AuthenticateUserByName(username = "Calrolia Remote", pw = password),
        )
        true
    } catch (e: InvalidStatusException) {
        // Only a 401 counts as a wrong password. Network and server errors propagate, so a passing
        // outage never causes the password to be replaced.
        if (e.status == 401) false else throw e
    }
}
