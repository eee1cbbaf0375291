package com.calrolia.tv.setup

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.source.QuickConnectHandshake

/** Keyboard action of the wizard text field: the IME action submits. */
private fun KeyboardActionScope.submitWizardTextField(onSubmit: () -> Unit) {
    onSubmit()
}

/** On gaining focus the field is reset to the current value with the caret at its end. */
private fun onWizardTextFieldFocusChanged(
    focused: MutableState<Boolean>,
    currentValue: State<String>,
    field: MutableState<TextFieldValue>,
    state: FocusState,
) {
    // Resets only on the change from unfocused to focused, so repeated focus events while focused
    // never move the caret. For "abc" the caret goes to offset 3.
    if (state.isFocused && !focused.value) {
        val text = currentValue.value
        field.value = TextFieldValue(text, TextRange(text.length))
    }
    // Recorded after the check so that the check compares against the previous focus state.
    focused.value = state.isFocused
}

/** Keeps the local field state; only text changes (not caret moves) are passed upstream. */
private fun onWizardTextFieldValueChange(
    onValue: (String) -> Unit,
    field: MutableState<TextFieldValue>,
    lastText: MutableState<String>,
    next: TextFieldValue,
) {
    // Always stored, so caret moves still show even when nothing goes upstream.
    field.value = next
    // Compared before lastText is overwritten, so caret or selection moves with unchanged text
    // never reach onValue.
    val changed = lastText.value != next.text
    lastText.value = next.text
    if (changed) {
        onValue(next.text)
    }
}

/** Decoration of the wizard text field: the placeholder while empty, then the inner field. */
@Composable
private fun WizardTextFieldDecoration(
    value: String,
    placeholder: String,
    fieldStyle: TextStyle,
    inner: @Composable () -> Unit,
) {
    if (value.isEmpty()) {
        Text(
            text = placeholder,
            color = CalroliaColors.silverDim,
            style = fieldStyle,
        )
    }
    inner()
}

/** Content of the Quick Connect screen: the error, the code to enter, or a preparing line. */
@Composable
internal fun QuickConnectCodeContent(
    screen: SignInCopy.CodeScreen,
    onUsePassword: () -> Unit,
    error: MutableState<String?>,
    handshake: MutableState<QuickConnectHandshake?>,
) {
    StepBody(screen.line)
    Spacer(Modifier.height(28.dp))
    // An error takes precedence over a live handshake. With neither, the preparing line shows.
    if (error.value != null) {
        StepBody(error.value!!)
    } else if (handshake.value != null) {
        // The code is spaced out so it reads character by character.
        CodeBadge(handshake.value!!.code.toCharArray().joinToString("  "))
        Spacer(Modifier.height(24.dp))
        StepBody(screen.waiting)
    } else {
        StepBody(screen.preparing)
    }
    Spacer(Modifier.height(28.dp))
    WizardButton(screen.credentialRung, primary = false, onClick = onUsePassword, autoFocus = true)
}

private fun onPasswordSignInUsername(username: MutableState<String>, it: String) {
    username.value = it
}

private fun onPasswordSignInPassword(password: MutableState<String>, it: String) {
    password.value = it
}
