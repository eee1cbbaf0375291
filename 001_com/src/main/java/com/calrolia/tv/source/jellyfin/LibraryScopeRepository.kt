package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.ScopedCredentialStore
import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.source.RemoteIdentityProvisioner
import com.calrolia.tv.source.RemoteUserResult
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.uuid.Uuid
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import org.jellyfin.sdk.api.client.HttpMethod
import org.jellyfin.sdk.api.client.exception.InvalidStatusException
import org.jellyfin.sdk.api.client.extensions.libraryApi
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.model.api.AuthenticateUserByName
import org.jellyfin.sdk.model.api.CreateUserByName
import org.jellyfin.sdk.model.api.UpdateUserPassword
import org.jellyfin.sdk.model.api.UserDto
import org.jellyfin.sdk.model.serializer.toUUID

/** The dedicated remote-connection user Calrolia provisions. */
private const val SCOPED_USER_NAME = "Calrolia Remote"

/** Returned by the publish gate when the server's accounts could not be read. */
private const val PUBLISH_REFUSES_UNREADABLE_USERS_GUIDANCE =
    "Calrolia could not check whether your Jellyfin accounts have passwords, so it has not " +
        "published your server. Make sure Jellyfin is running on this PC, then try again."

/** Shown when setup runs without an administrator session. */
private const val NOT_AN_ADMIN_MESSAGE =
    "Watch-from-anywhere setup needs the owner sign-in for your server. In Settings, choose " +
        "Change server, sign in with your server's owner account, then try again."

/**
 * Jellyfin calls that provision and manage the scoped-down `Calrolia Remote` user the away side
 * signs in as: creating it with a generated password, scoping its policy to the allowed media
 * folders, recovering and publishing its shared credential, minting its access token, and
 * removing it again.
 *
 * The network-facing entry points run on [com.calrolia.tv.data.ioDispatcher].
 */
@OptIn(kotlin.uuid.ExperimentalUuidApi::class)
class LibraryScopeRepository(
    private val provider: JellyfinClientProvider,
) : RemoteIdentityProvisioner {

    /** Re-asserts the scoped user against every library the provider can reach. */
    override suspend fun ensureRemoteUser(): RemoteUserResult {
        // Reassert lets the existing policy decide which folders are kept. Skipped ids and kept
        // folder ids are dropped from the result.
        val scoped = ensureScopedRemoteUser(provider.reachableLibraryIds(), AwayScopeWrite.Reassert)
        return RemoteUserResult(scoped.userId, scoped.userName, scoped.credential, scoped.created)
    }

    /** [RemoteIdentityProvisioner.remoteUserExists] reached through the facade. */
    override suspend fun remoteUserExists(): Boolean = scopedRemoteUserExists()

    /** [RemoteIdentityProvisioner.mintAccessToken] reached through the facade. */
    override suspend fun mintAccessToken(credential: String, purpose: String): String =
        mintScopedAccessToken(credential, purpose)

    /** [RemoteIdentityProvisioner.tokenWorks] reached through the facade. */
    override suspend fun tokenWorks(token: String, baseUrl: String?): Boolean = withContext(ioDispatcher) {
        provider.scopedTokenWorks(token, baseUrl)
    }

    /** [RemoteIdentityProvisioner.removeRemoteUser] reached through the facade. */
    override suspend fun removeRemoteUser(): Boolean = removeScopedRemoteUser()

    /** Whether the current session's user is a Jellyfin administrator. */
    override suspend fun isCurrentUserAdmin(): Boolean = withContext(ioDispatcher) {
        val session = provider.session()
        val user: UserDto by session.api.userApi.getCurrentUser()
        // A missing policy counts as not an administrator.
        user.policy?.isAdministrator == true
    }

    /** Whether a user named `Calrolia Remote` exists on the server. */
    suspend fun scopedRemoteUserExists(): Boolean = withContext(ioDispatcher) {
        val session = provider.session()
        val users by session.api.userApi.getUsers()
        // Matching is by exact, case-sensitive name.
        users.any { it.name == SCOPED_USER_NAME }
    }

    /**
     * The publish gate's pre-flight. Names every enabled Jellyfin account that has no password, so
     * Settings can stop the publish and point at the fix; null means every account has one, or the
     * server refuses an empty-password sign-in itself. Disabled accounts are skipped.
     *
     * Names are the account's visible name, falling back to its id only when that is blank.
     */
    override suspend fun passwordHygieneRefusal(): String? = withContext(ioDispatcher) {
        val users = try {
            val session = provider.session()
            val list by session.api.userApi.getUsers()
            list
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Throwable) {
            // Couldn't read the accounts: publish must NOT proceed.
            return@withContext PUBLISH_REFUSES_UNREADABLE_USERS_GUIDANCE
        }
        // An account with no policy counts as enabled, so it is still listed. A blank or null name
        // falls back to the id, so no entry in the joined list is empty.
        val passwordless = users
            .filter { !it.hasPassword && it.policy?.isDisabled != true }
            .map { user -> user.name?.takeIf(String::isNotBlank) ?: user.id.toString() }
        when {
            passwordless.isEmpty() -> null
            // Only asked when some account lacks a password. A failed or unreadable check returns
            // false, so the refusal text is still returned.
            serverRefusesEmptyPasswordSignIn() -> null
            else -> "Watch-from-anywhere publishes your server at a public web address, and anyone who finds " +
                "it reaches your Jellyfin sign-in page. No password is set on: " +
                passwordless.joinToString(", ") +
                ". Set a password for each one in your Jellyfin dashboard, under Users, then try again."
        }
    }

    /**
     * Whether the server's `/System/Info` declares that it refuses an empty-password sign-in. Any
     * failure other than cancellation reads as NO.
     */
    private suspend fun serverRefusesEmptyPasswordSignIn(): Boolean =
        try {
            val response = provider.session().api.request(
                HttpMethod.GET,
                SYSTEM_INFO_PATH,
                emptyMap(),
                emptyMap(),
            )
            readsEmptyPasswordRefusal(response.body.decodeToString())
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Throwable) {
            false
        }

    /**
     * Deletes the `Calrolia Remote` user if it exists. Needs an administrator session; returns true
     * when the user is gone.
     */
    suspend fun removeScopedRemoteUser(): Boolean = withContext(ioDispatcher) {
        val session = provider.session()
        val me: UserDto by session.api.userApi.getCurrentUser()
        // A non-admin session throws IllegalStateException carrying this guidance, and nothing is
        // deleted.
        check(me.policy?.isAdministrator == true) {
            "Removing what Calrolia added to your server for Watch from anywhere needs the owner sign-in " +
                "for your server. In Settings, choose Change server, sign in with your server's owner " +
                "account, then try again."
        }
        val users by session.api.userApi.getUsers()
        // An absent user already counts as removed, so repeating the call is harmless.
        val scoped = users.firstOrNull { it.name == SCOPED_USER_NAME } ?: return@withContext true
        session.api.userApi.deleteUser(scoped.id)
        true
    }

    /**
     * Provision the tunnel's scoped-down `Calrolia Remote` user on the owner's server and return its
     * id, name, credential, whether it was freshly created, the library ids its policy enables, and
     * the requested ids that were skipped because they are not folders of this server.
     *
     * Needs an administrator session. An existing user is reused and its credential recovered; a new
     * one is created with a generated password. [write] decides which folders are kept. A user created
     * by this call is deleted again when scoping it or publishing its credential fails.
     */
    suspend fun ensureScopedRemoteUser(
        allowedLibraryIds: Set<String>,
        write: AwayScopeWrite = AwayScopeWrite.Choice,
    ): ScopedRemoteUser = withContext(ioDispatcher) {
        val session = provider.session()
        val me: UserDto by session.api.userApi.getCurrentUser()
        // Checked before any folder lookup or user write, so a non-admin session changes nothing
        // on the server.
        if (me.policy?.isAdministrator != true) {
            throw IllegalStateException(NOT_AN_ADMIN_MESSAGE)
        }

        // Resolve the allowed ids into the server's real media folders. A requested id that isn't
        // one of them becomes a skipped id — surfaced, never silently granted.
        val folders by session.api.libraryApi.getMediaFolders()
        val reachableFolders = folders.items ?: emptyList()
        val reachableIds = reachableFolders.map { it.id }.toSet()
        val reachable = mutableMapOf<String, UUID>()
        val skipped = mutableSetOf<String>()
        // The map is keyed by the caller's raw string, so returned ids match the spelling the
        // caller sent. Ids that do not parse and ids that are not media folders both land in
        // skipped.
        allowedLibraryIds.forEach { raw ->
            val uuid = runCatching { raw.toUUID() }.getOrNull()
            when {
                uuid == null -> skipped += raw
                uuid in reachableIds -> reachable[raw] = uuid
                else -> skipped += raw
            }
        }

        // Reuse the scoped-down user if it already exists, else create it.
        val existingUsers by session.api.userApi.getUsers()
        val existing = existingUsers.firstOrNull { it.name == SCOPED_USER_NAME }

        // A new user's credential exists only in memory, so it must always be published.
        val created = existing == null
        // Whether the credential must be (re)published to the shared slots after scoping.
        var publishDesynced = created

        // Null means the write mode keeps no folders from the existing policy, and the reachable
        // requested folders are used instead.
        val keptFolderIds = write.keptFolders(existing?.policy)
        val folderIds = keptFolderIds ?: reachable.values.toList()
        // A generated credential only on the create path.
        val credentialForCreate = if (created) generateCredential() else null

        val user = existing ?: session.api.userApi.createUserByName(
            CreateUserByName(name = SCOPED_USER_NAME, password = credentialForCreate),
        ).content
        val userId = user.id

        // For an existing user, recover its credential: the user's own slot first, then the owner's
        // slot, each proven by a real sign-in. If neither works, set a fresh generated password.
        val credential = credentialForCreate ?: run {
            // The scoped user's own slot comes first. A stored value counts only after a real
            // sign-in with it succeeds.
            val canonical = readSharedCredential(session, userId)
            if (canonical != null && credentialWorks(canonical)) {
                // Republish when the owner's slot holds a different value.
                val legacy = runCatching { readSharedCredential(session, session.userId) }.getOrNull()
                if (legacy != canonical) publishDesynced = true
                return@run canonical
            }
            // Unlike the read above, a failure here propagates and aborts the call.
            val legacy = readSharedCredential(session, session.userId)
            // Skipping a value equal to canonical avoids repeating a sign-in that has already
            // failed, or reusing an absent value.
            if (legacy != null && legacy != canonical && credentialWorks(legacy)) {
                publishDesynced = true
                return@run legacy
            }
            // Neither slot worked, so the password is reset to a new value and must be published
            // everywhere.
            publishDesynced = true
            generateCredential().also { fresh ->
                session.api.userApi.updateUserPassword(
                    userId,
                    UpdateUserPassword(currentPassword = null, currentPw = null, newPw = fresh, resetPassword = false),
                )
            }
        }

        // A null policy fails with IllegalStateException before any policy update or credential
        // publish.
        val basePolicy = checkNotNull(user.policy) {
            "Jellyfin returned user '$SCOPED_USER_NAME' with no policy to scope; refusing to fabricate one"
        }
        // Every field not overridden is carried over from the server's current policy. Folder
        // access becomes an explicit list with enableAllFolders off.
        val scopedPolicy = basePolicy.copy(
            isAdministrator = false,
            isDisabled = false,
            enableRemoteControlOfOtherUsers = false,
            enableRemoteAccess = true,
            enableContentDeletion = false,
            enableContentDeletionFromFolders = emptyList(),
            enabledChannels = emptyList(),
            enableAllChannels = false,
            enabledFolders = folderIds,
            enableAllFolders = false,
        )
        // Only a user created by this call is deleted on failure. A reused user is left as it was
        // and the error propagates.
        try {
            session.api.userApi.updateUserPolicy(userId, scopedPolicy)
        } catch (failure: Throwable) {
            // Never leave a just-created user unscoped on the server.
            if (!created) throw failure
            // The delete's own failure is swallowed so the original policy error is the one that
            // surfaces.
            runCatching { session.api.userApi.deleteUser(userId) }
            throw failure
        }

        if (publishDesynced) {
            try {
                publishSharedCredential(session, userId, credential)
            } catch (failure: Throwable) {
                if (!created) throw failure
                runCatching { session.api.userApi.deleteUser(userId) }
                throw failure
            }
        }

        ScopedRemoteUser(
            userId = userId.toString(),
            userName = SCOPED_USER_NAME,
            credential = credential,
            created = created,
            keptFolderIds?.map { it.toString() }?.toSet() ?: reachable.keys.toSet(),
            if (keptFolderIds != null) emptySet() else skipped.toSet(),
        )
    }

    /**
     * Authenticates the scoped-down `Calrolia Remote` user with [credential] and returns the
     * user-scoped access token Jellyfin mints for it.
     */
    suspend fun mintScopedAccessToken(credential: String, purpose: String): String =
        withContext(ioDispatcher) {
            val api = provider.scopedAuthApi(purpose)
            val result by api.userApi.authenticateUserByName(
                AuthenticateUserByName(username = SCOPED_USER_NAME, pw = credential),
            )
            // A successful sign-in that carries no token is treated as an error, not returned as
            // an empty string.
            result.accessToken
                ?: throw IllegalStateException(
                    "Jellyfin returned no access token authenticating the scoped remote user '$SCOPED_USER_NAME'.",
                )
        }

    /** Whether [scopedToken] is still accepted, judged by the provider's probe. */
    suspend fun scopedTokenWorks(scopedToken: String): Boolean = withContext(ioDispatcher) {
        provider.scopedTokenWorks(scopedToken)
    }

    /**
     * Two random UUIDs with their four hyphens each removed give 64 hex characters, for example 32
     * + 32.
     */
    private fun generateCredential(): String =
        "${Uuid.random()}${Uuid.random()}".replace("-", "")

    private suspend fun readSharedCredential(session: JellyfinSession, ownerUserId: UUID): String? =
        ScopedCredentialStore.read(session.api, ownerUserId)

    /**
     * Writes the credential to the scoped user's slot and, when the session's user is someone else,
     * to that user's slot too.
     */
    private suspend fun publishSharedCredential(session: JellyfinSession, scopedUserId: UUID, password: String) {
        writeSharedCredential(session, scopedUserId, password)
        // The second write would only rewrite the same slot, so it is skipped when the session
        // user is the scoped user.
        if (session.userId == scopedUserId) {
            return
        }
        writeSharedCredential(session, session.userId, password)
    }

    private suspend fun writeSharedCredential(
        session: JellyfinSession,
        bucketUserId: UUID,
        password: String
    ) {
        ScopedCredentialStore.write(session.api, bucketUserId, password)
    }

    /**
     * Signs in through the same scoped auth path that minting uses, so a pass here means minting
     * will accept the value.
     */
    private suspend fun credentialWorks(password: String): Boolean =
        try {
            // The real away-side sign-in: only HTTP 401 means the credential is wrong; any other
            // failure propagates.
            val api = provider.scopedAuthApi("probe")
            api.userApi.authenticateUserByName(
                AuthenticateUserByName(username = SCOPED_USER_NAME, pw = password),
            )
            true
        } catch (exception: InvalidStatusException) {
            // Only 401 means wrong credential. Other statuses, such as 500, propagate instead of
            // triggering a password reset.
            if (exception.status != 401) throw exception
            false
        }

    companion object {
        const val SYSTEM_INFO_PATH = "/System/Info"

        /** The `/System/Info` field declaring that the server refuses an empty-password sign-in. */
        const val REFUSES_EMPTY_PASSWORD_FIELD = "RefusesEmptyPasswordSignIn"

        private val JSON = Json { ignoreUnknownKeys = true }

        /**
         * True only when the body is a JSON object whose [REFUSES_EMPTY_PASSWORD_FIELD] (any case) is
         * the boolean true; anything unreadable reads as false.
         */
        internal fun readsEmptyPasswordRefusal(body: String?): Boolean {
            val text = body ?: return false
            // A malformed body or a top-level non-object reads as false rather than throwing.
            val root = runCatching { JSON.parseToJsonElement(text).jsonObject }.getOrNull() ?: return false
            val value = root.entries
                .firstOrNull { (key) -> key.equals(REFUSES_EMPTY_PASSWORD_FIELD, ignoreCase = true) }
                ?.value
            // A JSON null, array, object or unparseable primitive reads as false.
            return (value as? JsonPrimitive)?.booleanOrNull == true
        }
    }
}
