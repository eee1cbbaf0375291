/*
 * Renders a single ConfirmRow and keeps no state of its own, so every change leaves through the
 * callbacks and comes back only as a new row or editing value. The editing flag picks one of two
 * layouts: buttons for renaming and including, or a name field with kind buttons. The same onEdit
 * callback is wired to Rename, to the field's onDone and to Done, so whether it opens or closes
 * editing is up to the caller.
 */
package com.calrolia.tv.setup

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors

// Draws one confirmation row for a library being set up, with its rename,
// kind and include/exclude controls.

@Composable
internal fun ConfirmRowBlock(
    row: ConfirmRow,
    editing: Boolean,
    onEdit: () -> Unit,
    onRename: (String) -> Unit,
    onType: (LibraryTyping.LibraryKind) -> Unit,
    onIncluded: (Boolean) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The title is dimmed to silverDim when the row is excluded, so excluded rows stay visible
        // but read as switched off.
        Text(
            text = NewServerCopy.confirmRowLine(row.name, LibraryTypingCopy.kindLabel(row.type)),
            style = MaterialTheme.typography.titleMedium,
            color = if (row.included) CalroliaColors.onInk else CalroliaColors.silverDim,
        )
        Text(
            text = NewServerCopy.confirmRowFolder(row.folder.name, row.path),
            style = MaterialTheme.typography.labelMedium,
            color = CalroliaColors.silver,
        )
        // Why the row got its planned kind.
        Text(
            text = row.planned.why,
            style = MaterialTheme.typography.labelMedium,
            color = CalroliaColors.silver,
            modifier = Modifier.padding(top = 2.dp),
        )
        // What was skipped in the folder, when anything was.
        row.folder.skipped?.let { why ->
            Text(
                text = why,
                style = MaterialTheme.typography.labelMedium,
                color = CalroliaColors.silver,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        // Only excluded rows get this note, which goes with the dimmed title above.
        if (!row.included) {
            Text(
                text = "You said not to make these",
                style = MaterialTheme.typography.labelMedium,
                color = CalroliaColors.silverDim,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        Spacer(Modifier.height(8.dp))
        // The two layouts never show together, so the include toggle cannot be reached while
        // editing.
        if (!editing) {
            Row(verticalAlignment = Alignment.Top) {
                WizardButton(text = "Rename", primary = false, onClick = onEdit)
                Spacer(Modifier.width(10.dp))
                // The toggle sends the opposite of the current value: an included row sends false.
                // Its label names the action that the tap will take.
                WizardButton(
                    text =
                        if (row.included) "Do not make this one"
                        else "Make this one after all",
                    primary = false,
                    onClick = { onIncluded(!row.included) },
                )
            }
        } else {
            // The field shows row.name as given, and the planned name appears as the placeholder
            // once the text is cleared.
            WizardTextField(
                value = row.name,
                onValueChange = onRename,
                onDone = onEdit,
                placeholder = row.planned.name,
                autoFocus = true,
            )
            Spacer(Modifier.height(10.dp))
            StepBody("A library's kind is chosen when it is made. Changing it later means starting that library over, which loses what everybody has watched in it - so it is worth a look now.")
            Spacer(Modifier.height(8.dp))
            // Every kind offered, the current one highlighted.
            for (kind in row.choices) {
                // The highlight moves only after the caller applies onType and passes back a row
                // whose type matches.
                WizardButton(
                    text = LibraryTypingCopy.kindLabel(kind),
                    primary = kind == row.type,
                    onClick = { onType(kind) },
                )
                Spacer(Modifier.height(6.dp))
            }
            Spacer(Modifier.height(4.dp))
            WizardButton(text = "Done", primary = false, onClick = onEdit)
        }
    }
}
