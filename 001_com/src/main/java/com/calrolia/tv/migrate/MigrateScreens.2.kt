/*
 * Renders the migration offer stage: a message that nothing is convertible, an optional scrollable
 * list of the controller's source rows, and two full-width buttons that call
 * controller.showExactOnScreen() or the caller's onSkip. Focus landing on either button, and each
 * new list item, asks one shared BringIntoViewRequester to bring the list into view. A
 * gotInitialFocus flag links the first button's focus callback to a delayed effect, which either
 * sends focus to that button or scrolls the list back to its top.
 */
package com.calrolia.tv.migrate

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.lazy.list.TvLazyColumn
import androidx.tv.foundation.lazy.list.items
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.setup.StepColumn
import kotlinx.coroutines.launch

/**
 * The only controller call is showExactOnScreen(), made when the first button is clicked; what
 * skipping does is left to the caller's onSkip.
 */
@Composable
private fun OfferStage(controller: MigrationController, onSkip: () -> Unit) {
    // bringIntoView() suspends, so focus callbacks launch it from this scope.
    val rows = controller.sourceRows
    // One requester is attached to the list and used by every bringIntoView() call, so each
    // request targets the list's bounds rather than the focused button.
    val opening = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    StepColumn {
        Text(MigrateCopy.NOTHING_CONVERTIBLE)
        val focusRequester = remember { FocusRequester() }
        // Only the first button's focus callback sets this, and nothing here resets it, so it
        // records whether that button has ever held focus.
        val gotInitialFocus = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
        if (rows.isNotEmpty()) {
            // This state lives inside the non-empty branch, so it leaves composition if the rows
            // later become empty.
            val listState = androidx.tv.foundation.lazy.list.rememberTvLazyListState()
            // Move focus to the first button unless something already took it;
            // otherwise reset the list to its top.
            androidx.compose.runtime.LaunchedEffect(rows.size) {
                // The effect is keyed on rows.size and restarts whenever the count changes. For
                // example, if rows grow from 3 to 5 after the button was focused, it waits 200 ms
                // again and then scrolls to item 0. With no rows this effect is not composed, so
                // no focus request is made from here.
                kotlinx.coroutines.delay(200)
                if (!gotInitialFocus.value) {
                    focusRequester.requestFocus()
                    return@LaunchedEffect
                }
                listState.scrollToItem(0)
            }
            TvLazyColumn(
                state = listState,
                modifier = Modifier.bringIntoViewRequester(opening).heightIn(max = 400.dp),
            ) {
                // Lazy list keys must be unique, so no two rows may share a name.
                items(rows, key = { it.name }) { row ->
                    Text(row.name, color = CalroliaColors.onInkMuted)
                    // This runs each time an item with a new name enters composition, such as when
                    // it scrolls in, and brings the list into view again.
                    androidx.compose.runtime.LaunchedEffect(row.name) {
                        opening.bringIntoView()
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }
        // This button carries focusRequester, which is the target of the delayed focus request.
        Surface(
            onClick = { controller.showExactOnScreen() },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .onFocusChanged { focusState ->
                    if (focusState.isFocused) {
                        scope.launch { opening.bringIntoView() }
                        // The delayed effect reads this flag to choose between requesting focus
                        // and resetting the scroll position.
                        gotInitialFocus.value = true
                    }
                },
            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = CalroliaColors.inkRaised,
                focusedContainerColor = CalroliaColors.ember,
            ),
        ) {
            Text(MigrateCopy.SHOW_EXACT_ON_SCREEN, modifier = Modifier.padding(16.dp))
        }
        Spacer(Modifier.height(12.dp))
        Surface(
            onClick = onSkip,
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { focusState ->
                    // Keep the list in view when focus moves down to this button.
                    if (focusState.isFocused) {
                        scope.launch { opening.bringIntoView() }
                    }
                },
            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = CalroliaColors.inkRaised,
                focusedContainerColor = CalroliaColors.ember,
            ),
        ) {
            Text(MigrateCopy.SKIP, modifier = Modifier.padding(16.dp))
        }
        // Explain an empty list when Plex could not be reached.
        if (controller.hasNoPlexConnection && rows.isEmpty()) {
            // This shows below the buttons only when both conditions hold; any rows suppress it
            // even without a Plex connection.
            Spacer(Modifier.height(12.dp))
            Text(MigrateCopy.PLEX_DIDNT_CONNECT, color = CalroliaColors.onInkMuted)
        }
    }
}
