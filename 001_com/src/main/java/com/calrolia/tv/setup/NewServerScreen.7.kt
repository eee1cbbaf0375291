/*
 * Draws the confirmation step of new-server setup from the plan held in NewServerState: notices,
 * one editable block per plan row, the items left alone, and a closing button. Each edit builds a
 * new plan through rename, changeType or setIncluded and stores it back in state.plan, so the
 * screen redraws from the replaced plan. state.editingRow holds the index of the one open row, or
 * null.
 */
package com.calrolia.tv.setup

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ---------------------------------------------------------------------------
// Confirmation screen
// ---------------------------------------------------------------------------

// Shows the plan found in the chosen folder: its rows, the refusals and skipped
// items, and the button that creates the libraries. Draws nothing until a plan exists.
@Composable
internal fun ConfirmStep(state: NewServerState, onCreate: () -> Unit) {
    // A null plan makes the composable return before emitting anything.
    val plan = state.plan ?: return

    StepTitle("Here is what we found")
    StepBody("One library per folder, named and sorted by what is actually inside it. Change anything you like - nothing is made that is not on this screen.")

    plan.missingMounts.forEach {
        Spacer(Modifier.height(12.dp))
        StepBody(NewServerCopy.missingMount(it))
    }

    state.problem?.let {
        Spacer(Modifier.height(12.dp))
        StepBody(it)
    }

    // With no rows the screen still ends with the button, labelled by plan.hasWork.
    if (plan.rows.isEmpty()) {
        Spacer(Modifier.height(12.dp))
        StepBody("Calrolia did not find anything it recognised in the folder you named. Your server is set up and ready; you can add libraries from Settings once the files are where you expect them.")
    }

    plan.rows.forEachIndexed { i, row ->
        Spacer(Modifier.height(16.dp))
        // The edit callbacks are remembered with plan as a key, so each one is rebuilt to capture
        // the latest plan; keyed only on state and i, a callback would keep editing an old plan
        // and undo earlier changes.
        ConfirmRowBlock(
            row,
            state.editingRow == i,
            // Opens this row for editing, or closes it if it is already open.
            remember(state, i) {
                { state.editingRow = if (state.editingRow == i) null else i }
            },
            remember(state, plan, i) {
                { name: String -> state.plan = plan.rename(i, name) }
            },
            remember(state, plan, i) {
                { kind: LibraryTyping.LibraryKind -> state.plan = plan.changeType(i, kind) }
            },
            remember(state, plan, i) {
                { perArtist: Boolean -> state.plan = plan.setIncluded(i, perArtist) }
            },
        )
    }

    // A null result from andMore draws nothing.
    NewServerCopy.andMore(plan.more)?.let {
        Spacer(Modifier.height(12.dp))
        StepBody(it)
    }

    // The heading appears only when there is at least one refusal or skipped item.
    if (plan.refusals.isNotEmpty() || plan.skipped.isNotEmpty()) {
        Spacer(Modifier.height(20.dp))
        StepBody("Left alone")
        plan.refusals.forEach {
            Spacer(Modifier.height(6.dp))
            StepBody(it.why)
        }
        plan.skipped.forEach {
            Spacer(Modifier.height(6.dp))
            StepBody("${it.name} - ${it.why}")
        }
    }

    Spacer(Modifier.height(20.dp))
    StepBody("These folders are your server's address book. Files can come and go inside them, but moving a whole folder to a different drive later is something to ask us about rather than something to change in a setting.")

    Spacer(Modifier.height(20.dp))
    // The button always calls onCreate; only its label changes with hasWork.
    PrimaryButton(
        if (plan.hasWork) "Create these libraries" else "Continue",
        onCreate,
        true,
    )
}
