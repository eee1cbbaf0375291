package com.calrolia.tv.migrate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One line's bring-into-view: a [bring] to run, and the focus edge that runs it. */
internal class ClosingLine(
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

    /** Brings the line into view, retrying once after a frame if the first attempt fails. */
    fun settle() {
        scope.launch {
            try {
                // This can throw before the line has been laid out; one frame later layout has
                // normally run, so one retry follows.
                requester.bringIntoView()
            } catch (_: Exception) {
                withFrameNanos { }
                // A second failure is dropped; the line simply stays where it is.
                runCatching { requester.bringIntoView() }
            }
        }
    }
}

/**
 * The disclaimer [sentence], shown after the steps; nothing is shown when it is null.
 * With a [closing] line, the text can be brought into view.
 */
@Composable
internal fun Disclaimer(sentence: String?, closing: ClosingLine? = null) {
    // A null sentence draws nothing, not even the spacer.
    if (sentence == null) return
    // Without a closing line the plain modifier is used.
    val reveal = modifier@{
        // Without a closing line there is no requester, so the plain Modifier is returned.
        closing ?: return@modifier Modifier
        Modifier.bringIntoViewRequester(closing.requester)
    }
    Column(
        modifier = reveal(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(18.dp))
        // Dim and small, set apart from the steps above.
        Text(
            text = sentence,
            color = CalroliaColors.silverDim,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** Remembers a [ClosingLine] for the current stage. */
@Composable
internal fun rememberClosingLine(): ClosingLine {
    val requester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    // Both keys are themselves remembered, so the same ClosingLine survives recomposition.
    return remember(requester, scope) { ClosingLine(requester, scope) }
}
