/*
 * Draws the owner-account step of the new-server wizard. The server name and admin name are
 * written directly into the shared NewServerState, while the password lives with the caller and
 * arrives with its own change callback. Pressing done on either name field moves focus down, and
 * pressing done on the password field or the button calls onContinue.
 */
package com.calrolia.tv.setup

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp

@Composable
internal fun OwnerStep(
    state: NewServerState,
    password: String,
    onPassword: (String) -> Unit,
    problem: String?,
    onContinue: () -> Unit,
) {
    // remember computes this once, on first composition, so the flag stays fixed while the user
    // types. An admin name that started blank keeps autoFocus true even after letters are entered.
    val focusAdminName = remember { state.adminName.isBlank() }
    // Finishing a name field moves focus down to the next field.
    val focus = LocalFocusManager.current
    StepTitle("Make it yours")
    StepBody(
        "A name for the server, and the account you will sign in with. This is " +
            "typed into Calrolia and goes straight to your own server - it is never " +
            "written into the file you just pasted.",
    )
    Spacer(Modifier.height(16.dp))
    StepBody("What to call this server")
    WizardTextField(
        value = state.serverName,
        onValueChange = { state.serverName = it },
        onDone = { focus.moveFocus(FocusDirection.Down) },
        placeholder = "The name everybody in the house will see",
    )
    Spacer(Modifier.height(12.dp))
    StepBody("Your name")
    WizardTextField(
        value = state.adminName,
        onValueChange = { state.adminName = it },
        onDone = { focus.moveFocus(FocusDirection.Down) },
        placeholder = "The name you will sign in with",
        autoFocus = focusAdminName,
    )
    Spacer(Modifier.height(12.dp))
    StepBody("A password")
    // Done here submits through onContinue instead of moving focus, because this is the last
    // field.
    WizardTextField(
        value = password,
        onValueChange = onPassword,
        onDone = onContinue,
        placeholder = "Something you will remember",
        secret = true,
    )
    Spacer(Modifier.height(8.dp))
    StepBody(
        "This is the account that runs the server, so everybody else in the house " +
            "is added by you later - homeserver.example/household says how. Pick something " +
            "you will remember - there is no reset e-mail on a server you own.",
    )
    // When problem is null, neither the message nor its spacer is drawn.
    problem?.let {
        Spacer(Modifier.height(10.dp))
        StepBody(it)
    }
    Spacer(Modifier.height(20.dp))
    PrimaryButton(text = "Set it up", onClick = onContinue)
}
