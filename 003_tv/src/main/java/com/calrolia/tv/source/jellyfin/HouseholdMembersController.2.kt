/*
 * Lists, adds, re-passwords and removes household members through the server's Users API, running
 * each call on the io dispatcher. Mutating methods check their inputs first and return an outcome
 * without calling the server when a check fails. Otherwise the request runs inside act, which
 * turns success into DONE and any other failure into an outcome from classifyMemberFailure. Every
 * call gets its session from the provider.
 */
package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.members.Members
import com.calrolia.tv.settings.HouseholdMember
import com.calrolia.tv.settings.MemberActionOutcome
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.model.api.CreateUserByName
import org.jellyfin.sdk.model.api.UpdateUserPassword
import org.jellyfin.sdk.model.serializer.toUUID

/**
 * Manages the household's user list against the server's Users API. The
 * provider supplies the API client and the signed-in account id.
 *
 * Listing filters out service accounts (see [Members.isServiceAccount]).
 */
class HouseholdMembersController(
    private val provider: JellyfinClientProvider,
    private val io: CoroutineDispatcher = ioDispatcher,
) {
    /**
     * Names are compared in lower case, so "alice" sorts before "Bob"; a null name becomes empty
     * and sorts first. isSelf compares each id with the session's user id.
     */
    suspend fun members(): List<HouseholdMember> = withContext(io) {
        val session = provider.session()
        session.api.userApi.getUsers().content
            .filterNot { Members.isServiceAccount(it.name) }
            .map {
                HouseholdMember(
                    id = it.id.toString(),
                    name = it.name.orEmpty(),
                    hasPassword = it.hasPassword,
                    isSelf = it.id == session.userId,
                    isAdministrator = it.policy?.isAdministrator == true,
                )
            }
            .sortedBy { it.name.lowercase() }
    }

    suspend fun addMember(name: String, password: String): MemberActionOutcome = withContext(io) {
        // The name check runs first, so a blank name with an empty password gives NAME_NEEDED. The
        // password is not trimmed, so a password of spaces passes.
        if (name.isBlank()) return@withContext MemberActionOutcome.NAME_NEEDED
        if (password.isEmpty()) return@withContext MemberActionOutcome.EMPTY_PASSWORD
        act {
            provider.session().api.userApi.createUserByName(
                CreateUserByName(name = name.trim(), password = password),
            )
        }
    }

    suspend fun setPassword(memberId: String, password: String): MemberActionOutcome =
        withContext(io) {
            if (password.isEmpty()) return@withContext MemberActionOutcome.EMPTY_PASSWORD
            // An id that does not parse as a UUID gives REFUSED before any server call.
            val id = runCatching { memberId.toUUID() }.getOrNull()
                ?: return@withContext MemberActionOutcome.REFUSED
            act {
                // Set the new password directly; no current password is sent.
                provider.session().api.userApi.updateUserPassword(
                    userId = id,
                    data = UpdateUserPassword(null, null, password, false),
                )
            }
        }

    suspend fun removeMember(memberId: String): MemberActionOutcome = withContext(io) {
        val id = runCatching { memberId.toUUID() }.getOrNull()
            ?: return@withContext MemberActionOutcome.REFUSED
        act { provider.session().api.userApi.deleteUser(id) }
    }

    private suspend fun act(body: suspend () -> Unit): MemberActionOutcome = try {
        body()
        MemberActionOutcome.DONE
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        // Cancellation propagates; every other failure is mapped to an outcome.
        classifyMemberFailure(t)
    }
}
