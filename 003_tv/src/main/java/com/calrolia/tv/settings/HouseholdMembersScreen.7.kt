/*
 * Builds the household member settings screens in Compose: a member row that opens a password form
 * when tapped and otherwise lists options leading to a PIN form, a removal confirmation or a
 * profile-freeing confirmation, plus a block for adding a member. Each form keeps what is typed in
 * remembered local state and passes results out only through its callbacks, so every request is
 * left to the caller. The password, PIN and add forms check that both typed copies match before
 * submitting. Their fields and buttons are disabled while busy is true.
 */
package com.calrolia.tv.settings

import androidx.compose.foundation.layout.Column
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
import com.calrolia.tv.members.MemberCopy

/**
 * The four remembered flags choose which panel appears under the row. The if-else chain below
 * checks them in the order setting, settingPin, confirmingRemoval, freeing, so if more than one is
 * true the earliest one wins.
 */
@Composable
private fun MemberRow(
    member: HouseholdMember,
    busy: Boolean,
    onSetPassword: (memberId: String, password: String) -> Unit,
    onChangeMyPassword: (current: String, next: String) -> Unit,
    onRemoveMember: (memberId: String) -> Unit,
    onSetPin: (memberId: String, pin: String, currentPassword: String?) -> Unit,
    onFreeProfile: (memberId: String) -> Unit,
) {
    var setting by remember { mutableStateOf(false) }
    var settingPin by remember { mutableStateOf(false) }
    var freeing by remember { mutableStateOf(false) }
    var confirmingRemoval by remember { mutableStateOf(false) }
    // When memberSubLabel gives null, Surface gets a null trailing slot and shows no sub label.
    val subLabel = memberSubLabel(member)
    Surface(
        title = MemberCopy.memberName(member.name),
        trailing = if (subLabel != null) {
            { Text(text = subLabel, color = CalroliaColors.OnInkDim, style = MaterialTheme.typography.labelMedium) }
        } else null,
        onClick = { setting = true },
    )
    // For the member's own row, the current and new values go to onChangeMyPassword. For any other
    // member only the new value goes to onSetPassword with the member id, and the typed current
    // value is dropped. The setting flag is cleared before the callback runs, so the form closes
    // on the next composition.
    if (setting) {
        PasswordForm(
            actionLabel = if (member.isSelf) PasswordCopy.ACTION_CHANGE else PasswordCopy.ACTION_SET,
            currentPasswordLabel = PasswordCopy.CURRENT_PASSWORD_LABEL,
            busy = busy,
            onSubmit = { current, next ->
                setting = false
                if (member.isSelf) onChangeMyPassword(current, next) else onSetPassword(member.id, next)
            },
            onCancel = { setting = false },
        )
    } else if (settingPin) {
        // A current password is asked for only on other members' rows; on the member's own row
        // PinForm submits null in its place.
        PinForm(
            member = member,
            needsCurrentPassword = !member.isSelf,
            busy = busy,
            onSubmit = { pin, currentPassword ->
                settingPin = false
                onSetPin(member.id, pin, currentPassword)
            },
            onCancel = { settingPin = false },
        )
    } else if (confirmingRemoval) {
        // Removal is confirmed before anything happens; the request is only sent on a
        // deliberate second press.
        ConfirmBlock(
            title = PasswordCopy.CONFIRM_REMOVE_TITLE,
            message = { Line(PasswordCopy.removeConfirm(member.name)) },
            primary = PasswordCopy.removeCta(member.name),
            secondary = PasswordCopy.CANCEL,
            busy = busy,
            onConfirm = {
                confirmingRemoval = false
                onRemoveMember(member.id)
            },
            onCancel = { confirmingRemoval = false },
        )
    } else if (freeing) {
        // Freeing a profile asks for confirmation first.
        ConfirmBlock(
            title = MemberCopy.FREE_CONFIRM_TITLE,
            message = { Line(MemberCopy.freeProfileConfirm(member.name)) },
            primary = MemberCopy.freeProfileCta(member.name),
            secondary = MemberCopy.CANCEL,
            busy = busy,
            onConfirm = {
                freeing = false
                onFreeProfile(member.id)
            },
            onCancel = { freeing = false },
        )
    } else {
        // Options are built only when no panel is open. Each option callback only flips the local
        // flags; for example, onChangePassword sets setting to true, so the next composition shows
        // PasswordForm instead of the options.
        val options = memberRowOptions(
            member = member,
            busy = busy,
            onSetPinNew = { confirmingRemoval = false; setting = false; settingPin = true },
            onChangePinSelf = {
                confirmingRemoval = false
                setting = false
                settingPin = true
            },
            onResetPin = { settingPin = true },
            onChangePassword = { confirmingRemoval = false; settingPin = false; setting = true },
            onFreeProfile = { settingPin = false; setting = false; freeing = true },
            onRemoveProfile = { settingPin = false; setting = false; confirmingRemoval = true },
            onRemove = { settingPin = false; setting = false; confirmingRemoval = true },
        )
        // If memberRowOptions returns an empty list, nothing is drawn under the row.
        if (options.isNotEmpty()) {
            RowOptions(title = MemberCopy.memberName(member.name), options = options)
        }
    }
}

/**
 * Save stays disabled until both PIN fields are non-blank, the current password is non-blank when
 * needsCurrentPassword is true, and busy is false. Pressing it with differing PINs only raises
 * mismatch; for example, "1234" against "1243" shows PIN_MISMATCH and sends nothing. Editing
 * either PIN field clears that message again.
 */
@Composable
private fun PinForm(
    member: HouseholdMember,
    needsCurrentPassword: Boolean,
    busy: Boolean,
    onSubmit: (pin: String, currentPassword: String?) -> Unit,
    onCancel: () -> Unit,
) {
    var pin by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    var current by remember { mutableStateOf("") }
    var mismatch by remember { mutableStateOf(false) }
    Column {
        // The heading uses fixed text on the member's own row and the member's name otherwise.
        Text(
            text = if (member.isSelf) "Set my PIN" else MemberCopy.setPinRow(member.name),
            modifier = Modifier.padding(start = 4.dp, top = 6.dp, bottom = 4.dp),
            color = CalroliaColors.OnInk,
            style = MaterialTheme.typography.titleMedium,
        )
        if (needsCurrentPassword) {
            KioskTextField(
                value = current,
                onValueChange = { current = it },
                label = PasswordCopy.CURRENT_PASSWORD_LABEL,
                secret = true,
                enabled = !busy,
            )
        }
        KioskTextField(
            value = pin,
            onValueChange = { pin = it; mismatch = false },
            label = MemberCopy.PIN_LABEL,
            secret = true,
            enabled = !busy,
        )
        KioskTextField(
            value = again,
            onValueChange = { again = it; mismatch = false },
            label = MemberCopy.PIN_AGAIN_LABEL,
            secret = true,
            enabled = !busy,
        )
        if (mismatch) {
            Text(
                text = MemberCopy.PIN_MISMATCH,
                modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                color = CalroliaColors.Ink,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        FilledButton(
            text = MemberCopy.PIN_SAVE,
            onClick = {
                if (pin != again) {
                    mismatch = true
                } else if (needsCurrentPassword) {
                    // The current password goes out exactly as typed; only the no-password path
                    // sends null.
                    onSubmit(pin, current)
                } else {
                    onSubmit(pin, null)
                }
            },
            enabled = pin.isNotBlank() && again.isNotBlank() &&
                (!needsCurrentPassword || current.isNotBlank()) && !busy,
        )
        FilledButton(text = PasswordCopy.CANCEL, onClick = onCancel, enabled = !busy)
    }
}

/**
 * Stays collapsed as a single Surface until tapped. The remember calls sit above the early return,
 * so name and both password values stay remembered while the block is collapsed. They are not
 * reset when it closes. A matching submit closes the block before calling onSubmit, and Cancel
 * closes it before calling onCancel.
 */
@Composable
private fun AddMemberBlock(
    busy: Boolean,
    onSubmit: (name: String, password: String) -> Unit,
    onCancel: () -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    var mismatch by remember { mutableStateOf(false) }
    // While closed, this return skips the whole form, so none of the fields or buttons below are
    // composed.
    if (!open) {
        Surface(title = MemberCopy.ADD_CTA, trailing = null, onClick = { open = true })
        return
    }
    Column {
        Text(
            text = MemberCopy.ADD_HEADING,
            modifier = Modifier.padding(start = 4.dp, top = 6.dp, bottom = 4.dp),
            color = CalroliaColors.OnInk,
            style = MaterialTheme.typography.titleMedium,
        )
        KioskTextField(
            value = name,
            onValueChange = { name = it },
            label = MemberCopy.NAME_LABEL,
            enabled = !busy,
        )
        KioskTextField(
            value = password,
            onValueChange = { password = it; mismatch = false },
            label = PasswordCopy.NEW_PASSWORD_LABEL,
            secret = true,
            enabled = !busy,
        )
        KioskTextField(
            value = again,
            onValueChange = { again = it; mismatch = false },
            label = PasswordCopy.AGAIN_LABEL,
            secret = true,
            enabled = !busy,
        )
        if (mismatch) {
            Text(
                text = PasswordCopy.MISMATCH,
                modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                color = CalroliaColors.Ink,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Text(
            text = MemberCopy.ADD_EXPLAINER,
            modifier = Modifier.padding(start = 4.dp, top = 4.dp, bottom = 6.dp),
            color = CalroliaColors.OnInkDim,
            style = MaterialTheme.typography.bodySmall,
        )
        // The name is only checked for being non-blank and is passed on as typed. A mismatch keeps
        // the block open and shows PasswordCopy.MISMATCH.
        FilledButton(
            text = MemberCopy.ADD_CTA,
            onClick = {
                if (password != again) mismatch = true else { open = false; onSubmit(name, password) }
            },
            enabled = name.isNotBlank() && password.isNotBlank() && again.isNotBlank() && !busy,
        )
        FilledButton(text = PasswordCopy.CANCEL, onClick = { open = false; onCancel() }, enabled = !busy)
    }
}

/**
 * When currentPasswordLabel is null, the current field is hidden and drops out of the enabled
 * check. In that case current stays "" and is still handed to onSubmit. The form never closes
 * itself; after submit or cancel, its caller decides that.
 */
@Composable
private fun PasswordForm(
    actionLabel: String,
    currentPasswordLabel: String?,
    busy: Boolean,
    onSubmit: (current: String, next: String) -> Unit,
    onCancel: () -> Unit,
) {
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    var mismatch by remember { mutableStateOf(false) }
    Column {
        if (currentPasswordLabel != null) {
            // With presMode true, focus goes to this field when it is shown. Otherwise it goes to
            // the new password field below, so only one of the two asks for focus.
            KioskTextField(
                value = current,
                onValueChange = { current = it },
                label = currentPasswordLabel,
                secret = true,
                enabled = !busy,
                focus = presMode,
            )
        }
        KioskTextField(
            value = next,
            onValueChange = { next = it; mismatch = false },
            label = PasswordCopy.NEW_PASSWORD_LABEL,
            secret = true,
            enabled = !busy,
            focus = presMode && currentPasswordLabel == null,
        )
        // The confirm field uses KioskAction.Next, unlike the fields above it, which pass no
        // action.
        KioskTextField(
            value = again,
            onValueChange = { again = it; mismatch = false },
            label = PasswordCopy.AGAIN_LABEL,
            secret = true,
            enabled = !busy,
            action = KioskAction.Next,
        )
        if (mismatch) {
            Text(
                text = PasswordCopy.MISMATCH,
                modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                color = CalroliaColors.Ink,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // A match sends both current and next values; a mismatch only shows the message until
        // either new password field is edited.
        FilledButton(
            text = actionLabel,
            onClick = {
                if (next != again) mismatch = true else onSubmit(current, next)
            },
            enabled = next.isNotBlank() && again.isNotBlank() &&
                (currentPasswordLabel == null || current.isNotBlank()) && !busy,
        )
        // Cancel is wired straight to the caller's onCancel and is disabled only while busy.
        FilledButton(text = PasswordCopy.CANCEL, onClick = onCancel, enabled = !busy)
    }
}
