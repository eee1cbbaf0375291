/*
 * Renders a password entry form that keeps its three field values and a mismatch flag in
 * remembered local state. An optional title, the current-password field, an optional note and the
 * mismatch warning appear only when their inputs call for them. The submit action checks that both
 * new entries match before passing the current and new values to onSubmit.
 */
package com.calrolia.tv.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.setup.WizardTextField

@Composable
internal fun PasswordForm(
    title: String?,
    askCurrent: Boolean,
    note: String?,
    busy: Boolean,
    submitLabel: String = "Set password",
    onSubmit: (current: String, next: String) -> Unit,
    onCancel: () -> Unit,
) {
    // When askCurrent is false this field is never shown, so onSubmit receives an empty string for
    // current.
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    // Only a submit attempt sets this, and any edit resets it.
    var mismatch by remember { mutableStateOf(false) }

    title?.let {
        Stop {
            Text(
                text = it,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }

    // Editing any field clears an earlier mismatch warning.
    if (askCurrent) {
        WizardTextField(
            value = current,
            onValueChange = {
                current = it
                mismatch = false
            },
            onDone = { },
            placeholder = "Current password",
            autoFocus = true,
            secret = true,
        )
        Spacer(Modifier.height(8.dp))
    }
    WizardTextField(
        value = next,
        onValueChange = {
            next = it
            mismatch = false
        },
        onDone = { },
        placeholder = "New password",
        autoFocus = !askCurrent && title != null,
        secret = true,
    )
    Spacer(Modifier.height(8.dp))
    WizardTextField(
        value = again,
        onValueChange = {
            again = it
            mismatch = false
        },
        onDone = { },
        placeholder = "New password again",
        secret = true,
    )

    note?.let { Stop { Line(it) } }
    if (mismatch) {
        Stop { Line("Passwords don't match") }
    }

    Spacer(Modifier.height(8.dp))
    Action(
        label = submitLabel,
        onClick = {
            if (!busy) {
                // Taps do nothing while busy. The check is exact string equality, so two empty
                // entries count as matching and are submitted.
                if (next != again) mismatch = true else onSubmit(current, next)
            }
        },
    )
    // Cancel is not blocked while busy.
    Action(label = "Cancel", onClick = onCancel)
}

/**
 * Draws secondary text, such as the note and the mismatch warning, in a dimmed colour with small
 * padding.
 */
@Composable
internal fun Line(text: String) {
    Text(
        text = text,
        color = CalroliaColors.silverDim,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(start = 4.dp, top = 4.dp, bottom = 4.dp),
    )
}
