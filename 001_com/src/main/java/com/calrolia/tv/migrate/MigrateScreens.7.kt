package com.calrolia.tv.migrate

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.setup.StepBody
import com.calrolia.tv.setup.WizardButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Shows a code with its characters spread apart so it reads well from across the room. */
@Composable
private fun CodeBadge(code: String) {
    // Two spaces go between characters and none at the ends, so "A1B" shows as "A  1  B"; an empty
    // code shows nothing.
    Text(
        text = code.toCharArray().joinToString("  "),
        color = CalroliaColors.OnInk,
        style = MaterialTheme.typography.headlineMedium,
    )
}

/** Starts the import from the picked server off the composition. */
private fun onImportServerPicked(
    scope: CoroutineScope,
    controller: MigrationController,
): (ImportServerOption) -> Unit = {
    scope.launch { controller.importFrom(it) }
}

/** Shown while both servers are being read; Cancel steps the controller back. */
@Composable
private fun MigrateFromPlexReading(controller: MigrationController) {
    StepBody("Reading both servers. This can take a minute on a big library...")
    Spacer(Modifier.height(28.dp))
    // Cancel is the only control on this step, so it asks for focus straight away.
    WizardButton("Cancel", primary = false, onClick = { controller.back() }, autoFocus = true)
}

/** Scrollable body of the Plex migration screen that takes the remaining height of the column. */
@Composable
private fun ColumnScope.MigrateFromPlexScreenBody(
    controller: MigrationController,
    onDone: () -> Unit,
) {
    // weight(1f) bounds this column to the height its siblings leave, so long migration content
    // scrolls inside it instead of pushing those siblings off screen.
    Column(
        Modifier
            .weight(1f)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
    ) {
        MigrateFromPlex(controller, onDone)
    }
}
