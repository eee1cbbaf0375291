/*
 * Shows the library-migration step that lists the controller's server options as focusable rows
 * and passes the row the user picks to a callback.
 */
package com.calrolia.tv.migrate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrolia.tv.setup.SetupStep
import com.calrolia.tv.setup.StepBody

/**
 * Reads controller.state.options when composed and changes no state itself; whatever follows a
 * pick is up to the caller's onPick.
 */
@Composable
internal fun PickerStageBody(controller: MigrationController, onPick: (ImportServerOption) -> Unit) {
    SetupStep(
        step = "Migrate library",
        title = "Which server are you moving away from?",
    ) {
        StepBody("Which server are you moving away from?")
        Spacer(Modifier.height(16.dp))
        // Rows fill the width with 10dp gaps. An option without a primary address shows an empty
        // detail, and an empty options list leaves the column blank.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The first server option takes the initial focus.
            controller.state.options.forEachIndexed { index, option ->
                FocusRow(
                    title = option.name,
                    detail = option.primaryAddress.orEmpty(),
                    autoFocus = index == 0,
                    onPick = { onPick(option) },
                )
            }
        }
    }
}
