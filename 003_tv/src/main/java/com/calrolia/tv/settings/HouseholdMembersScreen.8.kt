/*
 * Holds the state handlers and small composables behind the household member settings forms on TV:
 * PIN entry, adding a member, changing a password, label and value rows, and focus limits for
 * stacked stops. Input handlers write text into MutableState objects owned by the caller and reset
 * a shared mismatch flag, so an error clears as soon as the user types again. Submit functions
 * read those same states, set mismatch when a check fails, and call the supplied callback only
 * when the checks pass and no request is busy. Focus helpers keep D-pad movement inside one
 * vertical column.
 */
package com.calrolia.tv.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors

/** PIN entry keeps digits only, at most 10 of them, and clears the mismatch flag. */
internal fun onPinInput(pin: MutableState<String>, mismatch: MutableState<Boolean>, input: String) {
    // Non-digits are dropped before truncating, so "12a3" becomes "123", and a 12-digit paste
    // keeps only its first 10 digits.
    pin.value = input.filter(Char::isDigit).take(10)
    mismatch.value = false
}

/**
 * The confirmation field follows the same digit and length rule as onPinInput and shares its
 * mismatch flag.
 */
internal fun onAgainPinInput(again: MutableState<String>, mismatch: MutableState<Boolean>, input: String) {
    again.value = input.filter(Char::isDigit).take(10)
    mismatch.value = false
}

/**
 * Submits the PIN once both entries match and it has at least 4 digits; the current PIN
 * is passed only when the form asks for it.
 */
internal fun submitPin(
    busy: Boolean,
    onSubmit: (String, String?) -> Unit,
    currentLabel: String?,
    pin: MutableState<String>,
    again: MutableState<String>,
    mismatch: MutableState<Boolean>,
    current: MutableState<String>
) {
    // Busy is checked first, so presses while a request runs neither submit nor mark a mismatch.
    if (busy) {
        return
    }
    if (pin.value != again.value) {
        mismatch.value = true
        return
    }
    // Length is checked after equality and sets the same flag, so "12" typed twice still shows a
    // mismatch.
    if (pin.value.length < 4) {
        mismatch.value = true
        return
    }
    // With a null currentLabel the second argument is null even if the current field holds text;
    // otherwise current.value is passed as is, even when empty.
    onSubmit(pin.value, currentLabel?.let { current.value })
}

internal fun onMemberNameInput(name: MutableState<String>, input: String) {
    // The name is stored unchanged, with no filtering or trimming.
    name.value = input
}

/** Closes the add form, clears the name field and hands the chosen name and password on. */
internal fun submitNewMember(
    onAddMember: (String, String) -> Unit,
    open: MutableState<Boolean>,
    name: MutableState<String>,
    @Suppress("UNUSED_PARAMETER") unused: String,
    password: String
) {
    open.value = false
    // The name is read before the field is cleared, so the callback gets the typed value and not
    // an empty string.
    val chosen = name.value
    name.value = ""
    onAddMember(chosen, password)
}

@Composable
internal fun passwordFormTitle(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(start = 4.dp, top = 6.dp, bottom = 4.dp),
        color = CalroliaColors.onInk,
        style = MaterialTheme.typography.titleMedium
    )
}

/**
 * Password fields take raw input, with no digit filter or length cap as in the PIN handlers.
 */
internal fun onCurrentPasswordInput(current: MutableState<String>, mismatch: MutableState<Boolean>, input: String) {
    current.value = input
    mismatch.value = false
}

internal fun onNextPasswordInput(next: MutableState<String>, mismatch: MutableState<Boolean>, input: String) {
    next.value = input
    mismatch.value = false
}

internal fun onAgainPasswordInput(again: MutableState<String>, mismatch: MutableState<Boolean>, input: String) {
    again.value = input
    mismatch.value = false
}

@Composable
internal fun passwordFormNote(note: String) {
    Line(note)
}

/** Submits the current and new password once the new one has been entered the same way twice. */
internal fun submitPassword(
    busy: Boolean,
    onSubmit: (String, String) -> Unit,
    next: MutableState<String>,
    again: MutableState<String>,
    mismatch: MutableState<Boolean>,
    current: MutableState<String>
) {
    if (busy) {
        return
    }
    // Only equality is checked here, with no minimum length as in submitPin.
    if (next.value != again.value) {
        mismatch.value = true
        return
    }
    // The current password is passed unchecked, in the order current and then new.
    onSubmit(current.value, next.value)
}

/** Keeps focus from leaving sideways; the first stop also blocks moving up. */
internal fun stopFocusProperties(first: Boolean, focusProperties: FocusProperties) {
    // Cancel stops a sideways D-pad move, so focus stays in the column.
    focusProperties.left = FocusRequester.Cancel
    focusProperties.right = FocusRequester.Cancel
    if (first) {
        focusProperties.up = FocusRequester.Cancel
    }
}

@Composable
internal fun infoContent(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label takes the spare width, while the value, with fill set to false, uses only the
        // width it needs, up to an equal share.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = CalroliaColors.onInk,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f, fill = false),
            color = CalroliaColors.silver,
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

/** Keeps focus from leaving sideways; the last stop also blocks moving down. */
internal fun actionFocusProperties(lastStop: Boolean, focusProperties: FocusProperties) {
    focusProperties.left = FocusRequester.Cancel
    focusProperties.right = FocusRequester.Cancel
    if (lastStop) {
        focusProperties.down = FocusRequester.Cancel
    }
}

internal fun onActionFocusChanged(focused: MutableState<Boolean>, state: FocusState) {
    // isFocused is true only when this node itself holds focus, not when a child does.
    focused.value = state.isFocused
}
