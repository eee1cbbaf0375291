package com.calrolia.tv.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.members.MemberCopy
import com.calrolia.tv.setup.WizardTextField

// --- Per-member card ---

@Composable
private fun MemberRow(
    member: HouseholdMember,
    canEditPin: Boolean,
    busy: Boolean,
    onSetPin: (String) -> Unit,
    onClearPin: () -> Unit,
    onDelete: () -> Unit,
    firstStop: Boolean,
    lastStop: Boolean
) {
    Stop(first = firstStop) {
        Text(
            memberLabel(member),
            color = SettingsPalette.Text,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(2.dp))
        Text(
            memberMeta(member),
            color = SettingsPalette.TextDim,
            fontSize = 14.sp
        )
        Spacer(Modifier.height(8.dp))
        // hasPin is nullable; only true counts as having a PIN, so null reads as none here and in
        // the actions below.
        Text(
            hasPinLine(member),
            color = if (member.hasPin == true) SettingsPalette.Text else SettingsPalette.TextDim,
            fontSize = 14.sp
        )
    }
    if (canEditPin) {
        Action(
            label = if (member.hasPin == true) "Replace the PIN" else "Set a PIN",
            autoFocus = false,
            onClick = { onSetPin(member.id) }
        )
        if (member.hasPin == true) {
            Action(
                label = MemberCopy.removePinAction,
                onClick = onClearPin,
                lastStop = true
            )
        }
    }
    if (member.canDelete) {
        Action(label = if (busy) "Working..." else "Remove this member", onClick = onDelete, destructive = true, lastStop = true)
    }
}

// --- Set / change a PIN ---

@Composable
private fun PinForm(
    member: HouseholdMember,
    busy: Boolean,
    onSubmit: (String, String?) -> Unit,
    onCancel: () -> Unit
) {
    // Form state is keyed on member.id, so opening the form for another member starts with empty
    // fields and no mismatch note.
    var pin by remember(member.id) { mutableStateOf("") }
    var again by remember(member.id) { mutableStateOf("") }
    var current by remember(member.id) { mutableStateOf("") }
    var mismatch by remember(member.id) { mutableStateOf(false) }
    Stop(first = false) { pinHeader(member) }
    Stop(first = false) { header() }
    // Only the member's own entry asks for the current secret; a null label hides that field and
    // moves initial focus to the new PIN.
    val currentLabel = if (member.isSelf) MemberCopy.setPinCurrentSecret(member.hasPin == true, member.hasPassword) else null
    if (currentLabel != null) {
        WizardTextField(
            value = current,
            onValueChange = { current = it },
            onDone = {},
            label = currentLabel,
            autoFocus = true,
            isPassword = true
        )
        Spacer(Modifier.height(8.dp))
    }
    WizardTextField(
        value = pin,
        onValueChange = {
            pin = it
            mismatch = false
        },
        onDone = {},
        label = "New PIN",
        autoFocus = currentLabel == null, // focus starts on the first field shown
        isPassword = true
    )
    Spacer(Modifier.height(8.dp))
    WizardTextField(
        value = again,
        onValueChange = {
            again = it
            mismatch = false
        },
        onDone = {},
        label = "New PIN again",
        isPassword = true
    )
    if (mismatch) Stop(first = false) { mismatchNote() }
    Spacer(Modifier.height(8.dp))
    Action(
        label = "Set the PIN",
        onClick = {
            if (!busy) {
                // Nothing is submitted while the two entries differ; the note then stays until
                // either field is edited, since both change handlers clear it.
                if (pin != again) {
                    mismatch = true
                } else {
                    // The current secret is sent only when its field was shown; otherwise null
                    // goes, so another member's PIN is set without it.
                    onSubmit(pin, if (currentLabel != null) current else null)
                }
            }
        }
    )
    Action(label = "Cancel", onClick = onCancel)
}
