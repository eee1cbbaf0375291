package com.calrolia.tv.migrate

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One line's bring-into-view: a [bring] to run, and the focus edge that runs it. */
private class ClosingLine(
    val requester: BringIntoViewRequester,
    private val scope: CoroutineScope,
) {
    /** Put this on each focusable line that must be able to bring itself into view. */
    val trigger: Modifier = Modifier.onFocusChanged { if (it.isFocused) bring() }

    fun bring() {
        // Launched so the focus callback never suspends; runCatching drops a failed or cancelled
        // request, leaving focus where it moved.
        scope.launch { runCatching { requester.bringIntoView() } }
    }
}
