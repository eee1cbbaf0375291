package com.calrolia.tv.setup

import java.util.concurrent.CancellationException

/**
 * Saves which libraries travel. A failed save shows [AnywhereCopy.LIBRARIES_NOT_SAVED]
 * before the failure is passed on; a cancellation is passed on untouched.
 */
suspend fun saveLibrariesChoice(
    ids: Set<String>,
    saveReachableLibraries: suspend (Set<String>) -> Unit,
    state: AnywhereState,
) {
    try {
        saveReachableLibraries(ids)
        // A successful save clears the earlier failure message.
        state.librariesProblem = null
    } catch (t: Throwable) {
        // Cancellation is rethrown before the message is set, so cancelling never shows the save
        // error.
        if (t is CancellationException) throw t
        state.librariesProblem = AnywhereCopy.LIBRARIES_NOT_SAVED
        throw t
    }
}
