package com.calrolia.tv.migrate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrolia.tv.setup.StepBody
import com.calrolia.tv.setup.WizardButton

// The source chooser screen: lists the importable sources, an optional guide row and a closing disclaimer.
@Composable
internal fun SourceChooser(controller: MigrationController, onSkip: () -> Unit, onFirstRowFocused: () -> Unit) {
    WizardButton("Not now", false, onSkip)
    Spacer(Modifier.height(18.dp))
    StepBody("Where are you moving from?")
    Spacer(Modifier.height(14.dp))

    // The Disclaimer and the last focusable row share this handle, so focusing that row brings the
    // closing line into view.
    val closing = rememberClosingLine()
    // With a guide row below, no source row is the last one to bring the closing line into view.
    val lastSource = if (controller.showsGuideRow) -1 else controller.sourceRows.lastIndex

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Only row 0 autofocuses. With no sources, no row takes initial focus and
        // onFirstRowFocused never runs.
        controller.sourceRows.forEachIndexed { i, row ->
            FocusRow(
                title = row.displayName,
                detail = "",
                autoFocus = i == 0,
                onPick = remember(controller, row) { { controller.chooseSource(row) } },
                onFocused = when {
                    // A single source with no guide row is both first and last, so its handler
                    // runs both callbacks. The keyed remember keeps one lambda until a key
                    // changes.
                    i == 0 && i == lastSource -> remember(onFirstRowFocused, closing) {
                        { onFirstRowFocused(); closing.bring() }
                    }
                    i == 0 -> onFirstRowFocused
                    i == lastSource -> remember(closing) { closing::bring }
                    else -> null
                },
            )
        }
        // The Jellyfin row opens a guide rather than an importer.
        if (controller.showsGuideRow)
            FocusRow(
                title = "Jellyfin",
                detail = "Read how to move your whole household",
                autoFocus = false,
                onPick = remember(controller) { { controller.chooseGuide() } },
                onFocused = remember(closing) { closing::bring },
            )
    }
    Disclaimer(controller.sourceIndependenceLine, closing)
}
