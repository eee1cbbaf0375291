/*
 * Creates and maintains one dedicated non-admin Emby account named "Calrolia Remote", mints access
 * tokens for it, and checks the server's accounts for missing passwords. Every public method
 * switches to ioDispatcher and gets connections from EmbyMediaSessionProvider: scoped() for the
 * signed-in user's calls, authConnection for sign-ins and tokenConnection for probing a token.
 * ensureRemoteUser requires an admin caller and deletes leftover mint accounts, then mints a new
 * account or resyncs the existing one. Both paths share the same policy and password writes and
 * end by storing the credential in EmbyCredentialStore. Server answers are parsed leniently, and
 * an admin flag or policy that cannot be read counts as absent.
 */
package com.calrolia.tv.source.emby

import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.source.RemoteIdentityProvisioner
import com.calrolia.tv.source.RemoteUserResult
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.Locale
import java.util.UUID

/**
 * Holds no state of its own; every call reads the server afresh through sessions, so each result
 * reflects the server at that moment.
 */
class EmbyRemoteIdentity(private val sessions: EmbyMediaSessionProvider) : RemoteIdentityProvisioner {

    override suspend fun isCurrentUserAdmin(): Boolean = withContext(ioDispatcher) {
        val session = sessions.scoped()
        val me = readUser(session.conn, session.userId)
        // A missing user, a missing policy, or an IsAdministrator that is absent or not true all
        // give false.
        me?.policy?.bool("IsAdministrator") == true
    }

    override suspend fun remoteUserExists(): Boolean = withContext(ioDispatcher) {
        // The name match is exact and case-sensitive, so accounts with similar names do not count.
        listUsers(sessions.scoped().conn).any { it.name == "Calrolia Remote" }
    }

    override suspend fun ensureRemoteUser(): RemoteUserResult = withContext(ioDispatcher) {
        val session = sessions.scoped()
        val conn = session.conn
        val me = readUser(conn, session.userId)
        val isAdmin = me?.policy?.bool("IsAdministrator") == true
        // check throws IllegalStateException carrying ADMIN_SIGN_IN_MESSAGE, so a non-admin
        // session stops here before any account is listed or touched.
        check(isAdmin) { ADMIN_SIGN_IN_MESSAGE }

        val users = listUsers(conn)
        // Accounts still carrying the temporary mint name are leftovers of an
        // unfinished mint and are removed before anything else happens.
        for (leftover in users.filter { EMBY_MINT_NAME_SHAPE.matches(it.name) }) {
            deleteUser(conn, leftover.id)
        }

        // The lookup uses the list read before the leftover deletions, so a leftover and the final
        // account are told apart only by name.
        val existing = users.firstOrNull { it.name == "Calrolia Remote" }
        // An existing account is resynced and keeps its id; otherwise a fresh one is minted.
        if (existing != null) resync(conn, existing.id) else mint(conn)
    }

    override suspend fun mintAccessToken(credential: String, purpose: String): String = withContext(ioDispatcher) {
        val conn = sessions.authConnection(purpose)
        val body = conn.getJson(
            AUTH_PATH,
            method = "POST",
            jsonBody = EmbyJson.encode(EmbyAuthRequest.serializer(), EmbyAuthRequest("Calrolia Remote", credential)),
        )
        // ifBlank turns an empty or whitespace-only token into null, so checkNotNull fails the
        // same way for a blank token as for a missing one.
        val token = EmbyJson.decode(EmbyAuthResult.serializer(), body).accessToken?.ifBlank { null }
        checkNotNull(token) { "Emby returned no access token authenticating 'Calrolia Remote'." }
    }

    override suspend fun tokenWorks(token: String, baseUrl: String?): Boolean = withContext(ioDispatcher) {
        // With no remote account, the answer is false and the token itself is never sent to the
        // server.
        val remote = findRemoteUser(sessions.scoped().conn) ?: return@withContext false

        val probe = sessions.tokenConnection(token, baseUrl)
        // A 401 means the token no longer works; any other failure is an error.
        val r = probe.call("/Users/${remote.id}/Views")
        // The remote account's own views are the probe target, and any 2xx answer means the token
        // is accepted.
        when {
            r.ok -> true
            r.status == 401 -> false
            else -> throw EmbyServerException(
                r.status,
                r.contentType,
                "Emby GET /Users/{id}/Views -> HTTP ${r.status}",
                r.body,
            )
        }
    }

    override suspend fun removeRemoteUser(): Boolean = withContext(ioDispatcher) {
        val conn = sessions.scoped().conn
        val caller = readUser(conn, sessions.scoped().userId)
        val isAdmin = caller?.policy?.bool("IsAdministrator") == true
        check(isAdmin) { ADMIN_REMOVE_MESSAGE }

        // A missing account counts as success, so a repeat call by an admin returns true both
        // times.
        val account = findRemoteUser(conn)
            ?: return@withContext true

        deleteUser(conn, account.id)
        true
    }

    /**
     * Null means publishing may go ahead; any string is the refusal text to show instead.
     */
    override suspend fun passwordHygieneRefusal(): String? = withContext(ioDispatcher) {
        // An account list that cannot be read refuses the publish rather than letting it through.
        val accounts = runCatching { listUsers(sessions.scoped().conn) }.getOrNull()
            ?: return@withContext UNREADABLE_USERS

        // Enabled accounts that have no password, by name (or id where the name is blank).
        val blank = accounts.filter { account ->
            !account.hasPassword && account.policy?.bool("IsDisabled") != true
        }.map { it.name.ifBlank { it.id } }
        // Example: accounts A (no password, no policy), B (no password, IsDisabled true) and C
        // (HasPassword true) leave only A in the list, because a missing policy or flag counts as
        // enabled.
        if (blank.isEmpty()) return@withContext null

        buildString {
            append("Watch-from-anywhere publishes your server at a public web address, and anyone who ")
            append("finds it reaches its sign-in page. No password is set on: ")
            append(blank.joinToString(", "))
            append(". Set a password for each one in your server's own settings, under Users, then try again.")
        }
    }

    // ---- The two arms --------------------------------------------------------

    // Mint creates the account under a temporary name, writes its password while
    // it is disabled, enables it, gives it its final name and reads it back.
    // Any failure before the credential is published deletes the account again.
    private suspend fun mint(scoped: EmbyConnection): RemoteUserResult {
        // The prefix plus 32 lowercase hex characters makes a 46-character name that differs from
        // the final name until rename runs.
        val mintName = "calrolia-mint-${randomHex32()}"
        // The create sits outside the try, so when it fails there is no account id yet to clean
        // up.
        val created = parseUser(scoped.getJson("/Users/New", method = "POST", jsonBody = nameBody(mintName)))
            ?: error("Emby answered POST /Users/New with a body carrying no user id")
        // The policy returned at creation is the base that every writePolicy call below overlays.
        val base = created.policy
            ?: error(
                "Emby returned the new user '$mintName' with no policy to copy; " +
                    "refusing to fabricate one - a policy invented from defaults is how a remote " +
                    "identity fails open",
            )
        val accountId = created.id
        // The credential is generated before the try so that publish and the returned result both
        // see it.
        val credential = generateCredential()

        try {
            // The account is enabled only after its password write has returned, and it is renamed
            // last.
            writePolicy(scoped, accountId, base, disabled = true)
            writePassword(scoped, accountId, credential)
            writePolicy(scoped, accountId, base, disabled = false)
            rename(scoped, accountId, "Calrolia Remote")

            // Read back, because every write above can answer OK while having
            // written something other than what was asked.
            val settled = readUser(scoped, accountId)
                ?: error("Emby lost the account it had just created ($accountId)")
            val stillNamed = settled.name == "Calrolia Remote"
            check(stillNamed) {
                "Emby accepted the rename of $accountId and the account is still called '${settled.name}'"
            }
            check(settled.hasPassword) {
                "Emby accepted the password write for $accountId and the account still has none"
            }
            check(settled.policy?.bool("IsDisabled") == false) {
                "the new remote identity read back DISABLED"
            }
            check(settled.policy?.bool("IsAdministrator") == false) {
                "the new remote identity read back as an ADMIN"
            }

            // publish is inside the try, so a failed credential store write also deletes the
            // account and rethrows.
            publish(scoped, accountId, credential)
            // The last argument is true here and false in resync, which sets the minted case
            // apart.
            return RemoteUserResult(accountId, "Calrolia Remote", credential, true)
        } catch (t: Throwable) {
            // Best-effort cleanup; the original failure is rethrown either way.
            runCatching { deleteUser(scoped, accountId) }
            // runCatching swallows a failing delete so that it cannot replace t as the thrown
            // error.
            throw t
        }
    }

    // The account exists. Re-arm it, keeping the stored credential while it
    // still authenticates; a missing or rejected one is replaced, and a disabled
    // account has its stored credential written again where there is one.
    private suspend fun resync(scoped: EmbyConnection, accountId: String): RemoteUserResult {
        val stored = EmbyCredentialStore.read(scoped, accountId)
        // A null stored credential gives DEAD without any sign-in attempt.
        val verdict = if (stored == null) Verdict.DEAD else probe(stored)
        // The policy is re-read on every resync, so writePolicy overlays the server's current
        // settings.
        val policy = readUser(scoped, accountId)?.policy
            ?: error(
                "Emby returned 'Calrolia Remote' with no policy to copy; " +
                    "refusing to fabricate one",
            )
        val credential = when (verdict) {
            Verdict.WORKS -> {
                // Re-arm, with the credential left exactly as found
                writePolicy(scoped, accountId, policy, disabled = false)
                // WORKS only comes from probe(stored), which runs only when stored is non-null;
                // nothing is published because the store already holds this credential.
                stored ?: error("a credential cannot authenticate and be absent")
            }

            // A rejected or missing credential is replaced by a new one, which is then written and
            // published.
            Verdict.DEAD -> reassertCredential(scoped, accountId, policy, generateCredential())

            // Only probe yields DISABLED, so stored is non-null here and the account gets its
            // existing credential written again.
            Verdict.DISABLED -> reassertCredential(
                scoped,
                accountId,
                policy,
                stored ?: generateCredential(),
            )
        }
        return RemoteUserResult(accountId, "Calrolia Remote", credential, false)
    }

    // Disables the account while its password is written, enables it again,
    // then publishes the credential.
    private fun reassertCredential(
        scoped: EmbyConnection,
        accountId: String,
        policy: JsonObject,
        credential: String,
    ): String {
        // Uses the same disable, password, enable order as mint; there is no rename because the
        // account was found under its final name.
        writePolicy(scoped, accountId, policy, disabled = true)
        writePassword(scoped, accountId, credential)
        writePolicy(scoped, accountId, policy, disabled = false)
        publish(scoped, accountId, credential)
        return credential
    }

    /**
     * WORKS is a 2xx sign-in, DEAD is a 401 or no stored credential, and DISABLED is a 403.
     */
    private enum class Verdict { WORKS, DEAD, DISABLED }

    private suspend fun probe(password: String): Verdict {
        val conn = sessions.authConnection("probe")
        // call hands back the status, so 401 and 403 can be told apart; any other non-2xx status
        // becomes an EmbyServerException.
        val r = conn.call(
            AUTH_PATH,
            method = "POST",
            jsonBody = EmbyJson.encode(
                EmbyAuthRequest.serializer(),
                EmbyAuthRequest("Calrolia Remote", password),
            ),
        )
        return when {
            r.ok -> Verdict.WORKS

            r.status == 401 -> Verdict.DEAD

            // A 403 on the remote account's own sign-in means it is disabled.
            r.status == 403 -> Verdict.DISABLED

            else -> throw EmbyServerException(
                r.status,
                r.contentType,
                "Emby POST $AUTH_PATH -> HTTP ${r.status}",
                r.body,
            )
        }
    }

    // ---- The individual writes ----------------------------------------------

    // Overlays the fixed remote-identity settings on the account's existing policy.
    private fun writePolicy(
        scoped: EmbyConnection,
        accountId: String,
        base: JsonObject,
        disabled: Boolean,
    ) {
        // Map plus lets the right-hand entries win, so these eleven keys replace same-named keys
        // in base and every other policy key is kept as read. Example: a base with IsAdministrator
        // true and EnableAllFolders false is posted with false and true.
        val policy = JsonObject(
            base + mapOf(
                "IsAdministrator" to JsonPrimitive(false),
                "EnableAllFolders" to JsonPrimitive(true),
                "IsDisabled" to JsonPrimitive(disabled),
                "EnableRemoteAccess" to JsonPrimitive(true),
                "EnableRemoteControlOfOtherUsers" to JsonPrimitive(false),
                "EnableSharedDeviceControl" to JsonPrimitive(false),
                "EnableContentDeletion" to JsonPrimitive(false),
                "EnableContentDownloading" to JsonPrimitive(true),
                "EnableMediaPlayback" to JsonPrimitive(true),
                "EnableLiveTvAccess" to JsonPrimitive(true),
                "EnableLiveTvManagement" to JsonPrimitive(false),
            ),
        )
        scoped.getJson(
            "/Users/$accountId/Policy",
            method = "POST",
            jsonBody = policy.toString(),
        )
    }

    private fun writePassword(
        scoped: EmbyConnection,
        accountId: String,
        password: String,
    ) {
        // Only Id and NewPw are sent, with no field for a current password.
        val body = JsonObject(
            mapOf(
                "Id" to JsonPrimitive(accountId),
                "NewPw" to JsonPrimitive(password),
            ),
        )
        scoped.getJson(
            "/Users/$accountId/Password",
            method = "POST",
            jsonBody = body.toString(),
        )
    }

    // Read-modify-write: fetch the full user document, change only its name and
    // post it back.
    private fun rename(scoped: EmbyConnection, accountId: String, name: String) {
        val current = parseObject(scoped.getJson("/Users/$accountId"))
            ?: error("Emby answered GET /Users/$accountId with something that is not a user document")
        // Match the field case-blind so the document keeps the server's own spelling of the key.
        val nameKey = current.keys.firstOrNull { it.equals("Name", ignoreCase = true) } ?: "Name"
        // When no key matches case-blind, a new "Name" key is added. Otherwise the matched key
        // (for example "name") is replaced and the rest of the document is posted back unchanged.
        val renamed = JsonObject(current + mapOf(nameKey to JsonPrimitive(name)))
        scoped.getJson(
            "/Users/$accountId",
            method = "POST",
            jsonBody = renamed.toString(),
        )
    }

    private fun deleteUser(scoped: EmbyConnection, accountId: String) {
        // No body is sent; the delete goes through the same POST helper as the other writes.
        scoped.getJson("/Users/$accountId/Delete", method = "POST")
    }

    /**
     * resync later reads the credential back from this store to decide whether it still works.
     */
    private fun publish(
        scoped: EmbyConnection,
        accountId: String,
        credential: String,
    ): Unit = EmbyCredentialStore.write(scoped, accountId, credential)

    // ---- Reads ---------------------------------------------------------------

    // /Users may answer with a bare array or an object holding the rows under
    // "Items"; rows that do not parse as accounts are skipped.
    private fun listUsers(scoped: EmbyConnection): List<EmbyAccount> {
        // Malformed JSON throws out of parseToJsonElement; only the shape of valid JSON is handled
        // leniently below.
        val parsed = EmbyJson.format.parseToJsonElement(scoped.getJson("/Users"))
        // An object with no readable Items array, or any primitive, yields an empty list rather
        // than an error.
        val rows: List<JsonElement> = when (parsed) {
            is JsonArray -> parsed
            is JsonObject -> runCatching { parsed["Items"]?.jsonArray?.toList() }.getOrNull() ?: emptyList()
            else -> emptyList()
        }
        // A row that is not an object or has no Id is dropped, so the result can be shorter than
        // the server's list.
        return rows.mapNotNull { row -> runCatching { account(row.jsonObject) }.getOrNull() }
    }

    private fun findRemoteUser(scoped: EmbyConnection): EmbyAccount? =
        listUsers(scoped).firstOrNull { it.name == "Calrolia Remote" }

    private fun readUser(scoped: EmbyConnection, accountId: String): EmbyAccount? =
        parseUser(scoped.getJson("/Users/$accountId"))

    /**
     * Returns null when the body is not a JSON object; an object without an Id still throws from
     * account.
     */
    private fun parseUser(body: String): EmbyAccount? = parseObject(body)?.let { account(it) }

    private fun parseObject(body: String): JsonObject? =
        runCatching { EmbyJson.format.parseToJsonElement(body).jsonObject }.getOrNull()

    private fun account(obj: JsonObject): EmbyAccount {
        val id = obj.str("Id") ?: error("an Emby user document carried no Id")
        val name = obj.str("Name") ?: ""
        // Only a value that reads as boolean true counts; a missing field, an object or an array
        // counts as no password.
        val hasPassword = obj.field("HasPassword")?.let {
            runCatching { it.jsonPrimitive.booleanOrNull }.getOrNull()
        } == true
        // A Policy that is not an object becomes null, which the admin and disabled checks treat
        // as unset.
        val policy = obj.field("Policy")?.let { runCatching { it.jsonObject }.getOrNull() }
        return EmbyAccount(id, name, hasPassword, policy)
    }

    /**
     * Two UUIDs with their hyphens stripped give a 64-character hex credential.
     */
    private fun generateCredential(): String =
        (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "")

    private fun randomHex32(): String =
        UUID.randomUUID().toString().replace("-", "").lowercase(Locale.ROOT)

    private companion object {
        // Shared by mintAccessToken and probe, which both sign in by name as the remote account.
        const val AUTH_PATH = "/Users/AuthenticateByName"

        const val ADMIN_SIGN_IN_MESSAGE =
            "Watch-from-anywhere setup needs the owner sign-in for your server. In Settings, choose " +
                "Change server, sign in with your server's owner account, then try again."

        const val ADMIN_REMOVE_MESSAGE =
            "Removing what Calrolia added to your server for Watch from anywhere needs the owner " +
                "sign-in for your server. In Settings, choose Change server, sign in with your " +
                "server's owner account, then try again."

        // passwordHygieneRefusal returns this when /Users cannot be fetched or parsed.
        const val UNREADABLE_USERS =
            "Calrolia could not check whether the accounts on your server have passwords, so it has " +
                "not published it. Make sure your server is running, then try again."
    }

}
