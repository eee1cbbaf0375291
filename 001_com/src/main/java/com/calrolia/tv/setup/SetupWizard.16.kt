/*
 * Runs two coroutine actions that call into SetupFlow and adds one-line getters and setters over
 * Compose state. Both actions follow the same order. They return early while busy. They set busy
 * and clear the error before launching. On failure they reset busy and store the flow's message.
 * On success they call the callback and leave busy set. Password sign-in first rejects a blank
 * username when the copy defines a username field.
 */
package com.calrolia.tv.setup

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import com.calrolia.tv.source.DiscoveredServer
import com.calrolia.tv.source.QuickConnectHandshake
import com.calrolia.tv.source.SetupFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The server lookup and sign-in actions, plus the small state accessors used by the
// text fields and sign-in steps.
// Members used here but declared in SetupWizardKt.3.kt: isFindBusy, setFindBusy and setError.

/** Switches the flow to the chosen server's account; a failure clears busy and shows the message. */
internal fun findServerStepUseAccount(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    flow: SetupFlow,
    onSelected: () -> Unit,
    server: DiscoveredServer,
) {
    // While a request is in flight, further calls are ignored until a failure resets busy.
    if (isFindBusy(busy)) return
    setFindBusy(busy, true)
    // Clearing the error before launching means an earlier message does not stay on screen during
    // the new attempt.
    setError(error, null)
    scope.launch {
        // runCatching sends any exception from useAccountServer to onFailure instead of letting it
        // reach the scope; only the server's address is passed.
        runCatching { flow.useAccountServer(server.address) }
            .onSuccess { onSelected() }
            .onFailure { failure ->
                setFindBusy(busy, false)
                // Both actions turn failures into text through flow.signInErrorMessage, so their
                // messages are mapped the same way.
                setError(error, flow.signInErrorMessage(failure))
            }
    }
}

private fun signInStepLambda2(usePassword: MutableState<Boolean>): Boolean = usePassword.value

private fun usernameOf(username: MutableState<String>): String = username.value

private fun passwordSignInLambda2(username: MutableState<String>, s: String) { username.value = s }

private fun passwordOf(password: MutableState<String>): String = password.value

private fun passwordSignInLambda5(password: MutableState<String>, s: String) { password.value = s }

private fun isSignInBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun setSignInBusy(busy: MutableState<Boolean>, z: Boolean) { busy.value = z }

private fun passwordSignInLambda10(error: MutableState<String?>): String? = error.value

private fun setSignInError(error: MutableState<String?>, s: String?) { error.value = s }

private fun passwordSignInLambda13(forgot: MutableState<Boolean>): Boolean = forgot.value

private fun passwordSignInLambda14(forgot: MutableState<Boolean>, z: Boolean) { forgot.value = z }

/**
 * The fields are read when the launched block runs, not when the call is made, because the
 * MutableState values are read inside it.
 */
internal fun passwordSignInSubmit( copy: WizardCopy, scope: CoroutineScope, busy: MutableState<Boolean>, username: MutableState<String>, error: MutableState<String?>, flow: SetupFlow, password: MutableState<String>, onSignedIn: () -> Unit ) {
    if (isSignInBusy(busy)) return
    val usernameField = copy.usernameField
    // The blank check runs only when copy supplies a usernameField; without one, a blank username
    // goes straight to the flow. Busy is not set here, so the user can submit again at once.
    if (usernameField != null && usernameOf(username).isBlank()) {
        setSignInError(error, usernameField.blankError)
        return
    }
    setSignInBusy(busy, true)
    setSignInError(error, null)
    scope.launch {
        runCatching {
            // The username is trimmed, so " bob " becomes "bob". The password is passed exactly as
            // typed.
            flow.signInWithPassword(usernameOf(username).trim(), passwordOf(password))
        }
            .onSuccess { onSignedIn() }
            .onFailure { failure ->
                setSignInBusy(busy, false)
                setSignInError(error, flow.signInErrorMessage(failure))
            }
    }
}

/**
 * The handshake is nullable, and both null and non-null values are stored and returned unchanged.
 */
private fun quickConnectSignInLambda1(handshake: MutableState<QuickConnectHandshake?>): QuickConnectHandshake? = handshake.value

private fun quickConnectSignInLambda2(handshake: MutableState<QuickConnectHandshake?>, value: QuickConnectHandshake?) { handshake.value = value }

private fun quickConnectSignInLambda4(error: MutableState<String?>): String? = error.value

private fun quickConnectSignInLambda5(error: MutableState<String?>, s: String?) { error.value = s }

private fun wizardTextFieldLambda1(focused: MutableState<Boolean>): Boolean = focused.value

private fun wizardTextFieldLambda2(focused: MutableState<Boolean>, z: Boolean) { focused.value = z }

/**
 * The whole TextFieldValue is stored, so selection and composition travel with the text.
 */
private fun wizardTextFieldLambda5(field: MutableState<TextFieldValue>): TextFieldValue = field.value

private fun wizardTextFieldLambda6(field: MutableState<TextFieldValue>, value: TextFieldValue) { field.value = value }

private fun wizardTextFieldLambda9(lastText: MutableState<String>): String = lastText.value

private fun wizardTextFieldLambda10(lastText: MutableState<String>, s: String) { lastText.value = s }

/**
 * currentValue is a read-only State, so this accessor has no matching setter.
 */
private fun wizardTextFieldLambda11(currentValue: State<String>): String = currentValue.value

private fun signInStepLambda3(usePassword: MutableState<Boolean>, z: Boolean) { usePassword.value = z }

/**
 * The value is Boolean?, so readers must handle null as well as true and false.
 */
private fun signInStepLambda5(quickConnectEnabled: MutableState<Boolean?>): Boolean? = quickConnectEnabled.value

private fun signInStepLambda6(quickConnectEnabled: MutableState<Boolean?>, b: Boolean?) { quickConnectEnabled.value = b }

private fun signInStepLambda8(probed: MutableState<Boolean>): Boolean = probed.value

private fun signInStepLambda9(probed: MutableState<Boolean>, z: Boolean) { probed.value = z }
