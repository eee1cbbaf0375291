/*
 * Shows one household member's settings row and its inline forms for passwords, PINs, freeing a
 * profile and removal. MemberRow keeps mode flags keyed on member.id, and its when shows exactly
 * one thing: the first raised flag's form or confirmation, or else the action list. PinForm
 * collects a new PIN twice and, for the signed-in member, a current secret, then hands them to
 * onSubmit. MemberRow maps that to onSetPin and closes the form; the callbacks perform the actual
 * changes.
 */
package com.calrolia.tv.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.calrolia.tv.members.MemberCopy
import com.calrolia.tv.setup.WizardTextField
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun MemberRow(
    member: HouseholdMember,
    busy: Boolean,
    onSetPassword: (String, String) -> Unit,
    onChangeMyPassword: (String, String) -> Unit,
    onRemoveMember: (String) -> Unit,
    onSetPin: (String, String?, String?) -> Unit,
    onFreeProfile: (String) -> Unit,
) {
    // Keying on member.id resets all four flags when the row is reused for a different member, so
    // no form carries over; the when checks setting first, then settingPin, then
    // confirmingRemoval.
    var setting by remember(member.id) { mutableStateOf(false) }
    var settingPin by remember(member.id) { mutableStateOf(false) }
    var freeing by remember(member.id) { mutableStateOf(false) }
    var confirmingRemoval by remember(member.id) { mutableStateOf(false) }
    Info(member.name, member.statusLine)
    when {
        // The flag is cleared straight after the callback returns, so the form closes whether or
        // not the change later succeeds.
        setting -> PasswordForm(
            title = PasswordCopy.setPasswordTitle(member.name),
            askCurrent = member.isSelf,
            note = if (member.isSelf) null
                else "No current password is needed. Their devices stay signed in.",
            busy = busy,
            onSubmit = { current, new ->
                if (member.isSelf) onChangeMyPassword(current, new) else onSetPassword(member.id, new)
                setting = false
            },
            onCancel = { setting = false },
        )
        // PinForm sends a current secret only for the signed-in member, otherwise null, and
        // onSetPin receives it unchanged after the member id.
        settingPin -> PinForm(
            member = member,
            busy = busy,
            onSubmit = { pin, current ->
                onSetPin(member.id, pin, current)
                settingPin = false
            },
            onCancel = { settingPin = false },
        )
        confirmingRemoval -> {
            Stop { Text(PasswordCopy.removeConfirm(member.name)) }
            Action(
                "Remove member",
                onClick = {
                    onRemoveMember(member.id)
                    confirmingRemoval = false
                },
                destructive = true,
            )
            Action("Cancel", onClick = { confirmingRemoval = false }, autoFocus = true)
        }
        else -> {
            Action("Set password", onClick = { setting = true })
            // hasPin is null when it is unknown; then no PIN rows are shown.
            member.hasPin?.let { pinSet ->
                Action(
                    if (member.isSelf) "Set my PIN" else MemberCopy.setPinRow(member.name),
                    onClick = { settingPin = true },
                )
                if (pinSet) {
                    // Calling onSetPin with a null PIN and a null current secret removes the PIN
                    // at once, with no confirmation step.
                    Action("Remove the PIN", onClick = { onSetPin(member.id, null, null) })
                }
            }
            // Freeing a profile is only meaningful when a password exists to lift.
            if (member.hasPin != null && member.hasPassword && !member.isSelf) {
                // The confirmation replaces only the free-profile row; autoFocus lands on "Keep
                // the password" so a stray press does not free the profile.
                if (freeing) {
                    Stop { Text(MemberCopy.freeProfileConfirm(member.name)) }
                    Action(
                        "Free this profile",
                        onClick = {
                            onFreeProfile(member.id)
                            freeing = false
                        },
                        destructive = true,
                    )
                    Action(
                        "Keep the password",
                        onClick = { freeing = false },
                        autoFocus = true,
                    )
                } else {
                    Action(
                        MemberCopy.freeProfileRow(member.name),
                        onClick = { freeing = true },
                    )
                }
            }
            // The signed-in member never gets a removal action, so the removal confirmation is
            // only reachable for others.
            if (!member.isSelf) {
                Action("Remove member", onClick = { confirmingRemoval = true })
            }
        }
    }
}

// --- Set / change a PIN ---

@Composable
internal fun PinForm(
    member: HouseholdMember,
    busy: Boolean,
    onSubmit: (String, String?) -> Unit,
    onCancel: () -> Unit
) {
    // All fields are keyed on member.id, so opening the form for another member starts empty.
    var pin by remember(member.id) { mutableStateOf("") }
    var again by remember(member.id) { mutableStateOf("") }
    var current by remember(member.id) { mutableStateOf("") }
    var mismatch by remember(member.id) { mutableStateOf(false) }
    Stop(first = false) { Line(if (member.isSelf) MemberCopy.SET_PIN_ROW_SELF else MemberCopy.setPinRow(member.name)) }
    Stop(first = false) { pinExplanationLine() }
    // A non-null label means the member is self; the same check decides both whether the
    // current-secret field is shown and whether its text is sent. For self with hasPin null,
    // hasPin == true passes false.
    val currentLabel = if (member.isSelf) MemberCopy.setPinCurrentSecret(member.hasPin == true, member.hasPassword) else null
    if (currentLabel != null) {
        WizardTextField(
            value = current,
            onValueChange = { current = it },
            onDone = {},
            placeholder = currentLabel,
            autoFocus = true,
            secret = true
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
        placeholder = "New PIN",
        autoFocus = currentLabel == null, // focus starts on the first field shown
        secret = true
    )
    Spacer(Modifier.height(8.dp))
    WizardTextField(
        value = again,
        onValueChange = {
            again = it
            mismatch = false
        },
        onDone = {},
        placeholder = "New PIN again",
        secret = true
    )
    if (mismatch) Stop(first = false) { doNotMatchLine() }
    Spacer(Modifier.height(8.dp))
    Action(
        label = "Set the PIN",
        onClick = {
            if (!busy) {
                // For example, "1234" against "1243" sets mismatch, which shows the warning until
                // either PIN field is edited again.
                if (pin != again) {
                    mismatch = true
                } else {
                    // onSubmit runs only when both entries match and busy is false; the form does
                    // not clear itself, as MemberRow closes it.
                    onSubmit(pin, if (currentLabel != null) current else null)
                }
            }
        }
    )
    // Cancel is not gated on busy, so the form can be left while a request runs.
    Action(label = "Cancel", onClick = onCancel)
}
