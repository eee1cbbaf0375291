/*
 * Two composables draw the migration wizard's connect and code stages from a shared
 * MigrationState, which the text fields write back into as the user types. The controller supplies
 * the labels, the placeholder, the disclaimer and whether the code lane exists. Button presses go
 * out through the callbacks or, on the code stage, straight to controller.back().
 */
package com.calrolia.tv.migrate

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrolia.tv.setup.StepBody
import com.calrolia.tv.setup.WizardButton
import com.calrolia.tv.setup.WizardTextField

/**
 * The connect stage: the address field, the optional username and secret fields and the
 * connect button. A field whose label from the controller is null stays hidden.
 */
@Composable
internal fun connectStageContent(
    controller: MigrationController,
    state: MigrationState,
    onAddress: () -> Unit,
    onCode: () -> Unit,
) {
    StepBody("Sign in to the ${controller.displayName} server you are moving away from.")
    Spacer(Modifier.height(16.dp))
    WizardTextField(
        value = state.address,
        onValueChange = { state.address = it },
        onDone = onAddress,
        placeholder = controller.addressPlaceholder,
        autoFocus = true,
    )
    // A null label leaves out both the field and its spacer; pressing done in any field submits
    // through onAddress.
    controller.usernameLabel?.let { label ->
        Spacer(Modifier.height(10.dp))
        WizardTextField(
            value = state.username,
            onValueChange = { state.username = it },
            onDone = onAddress,
            placeholder = label,
        )
    }
    controller.secretLabel?.let { label ->
        Spacer(Modifier.height(10.dp))
        WizardTextField(
            value = state.secret,
            onValueChange = { state.secret = it },
            onDone = onAddress,
            placeholder = label,
            secret = true,
        )
    }
    // An error is shown above the buttons, so it stays on screen while the user edits and retries.
    state.error?.let {
        Spacer(Modifier.height(10.dp))
        StepBody(it)
    }
    Spacer(Modifier.height(14.dp))
    val closing = rememberClosingLine()
    // Only the last button gets closing.trigger: Connect when there is no code lane, otherwise the
    // code button, and Disclaimer is then given the same closing line.
    WizardButton(
        "Connect",
        primary = true,
        onClick = onAddress,
        modifier = if (controller.supportsCodeLane) Modifier else closing.trigger,
    )
    if (controller.supportsCodeLane) {
        Spacer(Modifier.height(10.dp))
        WizardButton("Use a sign-in code instead", primary = false, onClick = onCode, modifier = closing.trigger)
    }
    Disclaimer(controller.disclaimer, closing)
}

/** The code lane: shows the sign-in code to enter on another device. */
@Composable
internal fun codeStageContent(state: MigrationState, controller: MigrationController) {
    StepBody(
        "Open plex.tv/link on your phone or computer and enter this code. " +
            "This screen will carry on by itself once you have."
    )
    Spacer(Modifier.height(24.dp))
    // An error wins over a code, so a failure after a code was issued replaces the badge; with
    // neither set, the preparing text shows.
    when {
        state.error != null -> StepBody(state.error!!)
        state.code != null -> {
            CodeBadge(state.code!!.code)
            Spacer(Modifier.height(20.dp))
            StepBody("Waiting for approval...")
        }
        else -> StepBody("Preparing your code...")
    }
    Spacer(Modifier.height(28.dp))
    WizardButton(
        "Enter the address instead",
        primary = false,
        onClick = { controller.back() },
    )
}
