package com.calrolia.tv.migrate

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.CoroutineScope

/**
 * Brings the [opening] line into view, and nothing else.
 *
 * A failed request is swallowed.
 */
private class BringOpeningIntoView(private val opening: BringIntoViewRequester) {

    suspend fun CoroutineScope.invoke() {
        // runCatching also catches cancellation, so a cancelled request returns normally instead
        // of rethrowing.
        runCatching { opening.bringIntoView() }
    }
}
