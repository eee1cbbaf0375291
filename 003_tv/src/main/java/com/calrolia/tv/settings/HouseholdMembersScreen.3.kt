/*
 * Builds one member's card on the household settings screen: a focus stop holding the member's
 * label, meta line and PIN status, then up to three action rows. Which actions appear depends on
 * canEditPin and on the member's own hasPin and canDelete flags.
 */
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
    // The caller's firstStop flag decides whether this card is the first focus stop.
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
        // hasPin is compared to true, so a null value is styled and labelled like a member with no
        // PIN.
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
        // busy only swaps the label for a progress text, and onDelete is passed on unchanged.
        Action(label = if (busy) "Working..." else "Remove this member", onClick = onDelete, destructive = true, lastStop = true)
    }
}
