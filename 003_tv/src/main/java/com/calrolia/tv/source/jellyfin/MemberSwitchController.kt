package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.members.HouseholdMemberRow
import com.calrolia.tv.members.MemberSwitchAnswer
import com.calrolia.tv.members.MemberSwitchOutcome
import com.calrolia.tv.members.ProfileSwitcher
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * The member-switch mutator behind [ProfileSwitcher]. A member row becomes
 * the live session: authenticate the row through [door], adopt the
 * resulting session through [SetupController.adoptSession] against the
 * stored server, remember the member, then reset the state derived from
 * the previous session. The stored connection is read, never cleared.
 * The remembered member id is written ONLY after the adoption returned.
 *
 * A failed door or adoption is mapped by [classifySwitchFailure].
 */
class MemberSwitchController internal constructor(
    private val prefs: AppPrefs,
    private val setup: SetupController,
    /**
     * The authentication door: signs the given member in with [secret] and
     * answers with the outcome and, on success, the new session. Throws on
     * wrong secret, expired session or transport failure.
     */
    private val door: suspend (memberId: String, secret: String) -> MemberSwitchAnswer,
    /** Resets the state derived from the previous session. */
    private val resetSessions: suspend () -> Unit,
    private val io: CoroutineDispatcher = ioDispatcher,
) : ProfileSwitcher {

    /**
     * Steps run in a fixed order: read the connection, authenticate, adopt, remember, reset. Any
     * failure before adoption returns early, so the previous session and remembered member stay as
     * they were.
     */
    override suspend fun switchTo(
        row: HouseholdMemberRow,
        secret: String,
    ): MemberSwitchOutcome = withContext(io) {
        // Without a stored connection there is no server to switch into.
        val current = runCatching { prefs.connection() }.getOrNull()
            ?: return@withContext MemberSwitchOutcome.UNREACHABLE
        val answer = try {
            door(row.id, secret)
        } catch (t: Throwable) {
            // Cancellation is rethrown so it keeps propagating instead of being reported as
            // UNREACHABLE.
            if (t is CancellationException) throw t
            return@withContext classifySwitchFailure(t)
        }
        val session = answer.session
        // A non-DONE answer from the door is returned unchanged; nothing is adopted or saved.
        if (answer.outcome != MemberSwitchOutcome.DONE || session == null) {
            return@withContext if (answer.outcome == MemberSwitchOutcome.DONE) {
                MemberSwitchOutcome.UNREACHABLE // DONE without a session; defensive only
            } else {
                answer.outcome
            }
        }
        // The adoption uses the stored server URL with the new session's token, user and server
        // ids.
        try {
            setup.adoptSession(
                current.serverUrl,
                session.accessToken,
                session.userId,
                session.serverId,
            )
        } catch (t: Throwable) {
            // A failed adoption returns before the member id is saved, so the remembered member
            // still names the previous one.
            if (t is CancellationException) throw t
            return@withContext classifySwitchFailure(t)
        }

        // The remembered member id is written ONLY after the adoption
        // returned. The saves are best-effort: the live session is already
        // correct and the resets still run below.
        runCatching { prefs.saveRememberedMemberId(row.id) }

        // A failing reset is swallowed. The new session is already adopted, so the switch still
        // reports DONE.
        runCatching { resetSessions() }
        MemberSwitchOutcome.DONE
    }

    /**
     * Forget the remembered member. The connection is NOT touched; only the
     * remembered member id clears, so the next pick is fresh.
     */
    suspend fun forgetRememberedMember() {
        // Best-effort: if the save fails, the remembered id stays and no error reaches the caller.
        runCatching { prefs.saveRememberedMemberId(null) }
    }
}
