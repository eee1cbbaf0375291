package com.calrolia.tv.migrate

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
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
internal fun CodeBadge(code: String) {
    // Two spaces go between characters and none at the ends, so "A1B" shows as "A  1  B"; an empty
    // code shows nothing.
    Text(
        text = code.toCharArray().joinToString("  "),
        color = CalroliaColors.OnInk,
        style = MaterialTheme.typography.headlineMedium,
    )
}

/** Starts the import from the picked server off the composition. */
internal fun onImportServerPicked(
    scope: CoroutineScope,
    controller: MigrationController,
): (ImportServerOption) -> Unit = {
    scope.launch { controller.choose(it) }
}

/** Shown while both servers are being read; Cancel steps the controller back. */
@Composable
internal fun MigrateFromPlexReading(controller: MigrationController) {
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

@Composable
fun MigrateFromPlexScreen(controller: MigrationController, onDone: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CalroliaColors.ink)
            .padding(horizontal = 64.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            MigrateCopy.title(controller.headingSourceName),
            color = CalroliaColors.onInk,
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.height(24.dp))
        // The content below scrolls focused items into view with the design
        // system's minimal bring-into-view spec.
        androidx.compose.runtime.CompositionLocalProvider(
            androidx.compose.foundation.gestures.LocalBringIntoViewSpec provides com.calrolia.tv.designsystem.minimalBringIntoView,
        ) {
            MigrateFromPlexScreenBody(controller, onDone)
        }
    }
}
