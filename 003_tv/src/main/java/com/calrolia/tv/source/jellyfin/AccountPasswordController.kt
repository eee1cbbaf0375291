package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.settings.PasswordChangeOutcome
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.model.api.UpdateUserPassword

/**
 * Changes the signed-in user's own account password on the connected Jellyfin server.
 *
 * No user id is passed, so the request targets the account of the current session.
 *
 * Fail-soft: apart from cancellation, any failure resolves to a [PasswordChangeOutcome]
 * via [classifyPasswordChangeFailure].
 */
class AccountPasswordController(
    private val provider: JellyfinClientProvider,
    private val io: CoroutineDispatcher = ioDispatcher,
) {
    /**
     * The work runs on [io], not on the caller's dispatcher.
     */
    suspend fun changeMyPassword(current: String, next: String): PasswordChangeOutcome =
        withContext(io) {
            // An empty new password is rejected locally, before any session lookup or network
            // call.
            if (next.isEmpty()) return@withContext PasswordChangeOutcome.EMPTY
            try {
                // A failure while getting the session is classified too, not thrown.
                val session = provider.session()
                session.api.userApi.updateUserPassword(
                    data = UpdateUserPassword(null, current, next, false),
                )
                // Reached only when the update call returns without throwing.
                PasswordChangeOutcome.CHANGED
            } catch (t: Throwable) {
                // Cancellation must propagate to structured concurrency rather than
                // be turned into an outcome.
                if (t is CancellationException) throw t
                classifyPasswordChangeFailure(t)
            }
        }

}
