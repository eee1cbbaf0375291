/*
 * Shows the step where the user copies a generated Docker compose file onto their server, or is
 * sent back to change their folders when the file cannot be made. The result of state.compose()
 * picks the path. A refusal shows its message and a button to onFixFolders, while a generated file
 * shows the file, copy and share buttons, and a continue button. One remembered PasteReading is
 * shared by the column's modifiers, PasteFile and the start-up effect, which uses it to show the
 * top of the step once layout has settled.
 */
package com.calrolia.tv.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.withFrameNanos

/**
 * The paste step: the Docker instructions, the generated compose file, and the copy and share buttons.
 */
@Composable
internal fun PasteStep(
    state: NewServerState,
    onCopy: ((String) -> Unit)?,
    onShare: ((String) -> Unit)?,
    onContinue: () -> Unit,
    onFixFolders: () -> Unit,
) {
    // Recomposed only when the host, the data folder or the media folders change.
    val compose = remember(state.host, state.dataPath, state.mediaPaths.toList()) { state.compose() }
    // Set by the Copy button and never cleared here, so the label stays "Copied" for as long as
    // this step stays in composition.
    var copied by remember { mutableStateOf(false) }

    // Remembered once, so the column, PasteFile and the launched effect all share the same
    // PasteReading across recompositions.
    val measure = remember { PasteReading() }
    // Ties measure.stepView to this column, so measure can ask for the whole step to be brought
    // into view.
    val reading = Modifier.bringIntoViewRequester(measure.stepView)

    // After each layout pass, the column's latest coordinates are written into measure.step.
    Column(
        Modifier.then(reading).onGloballyPositioned { measure.step = it },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        StepTitle("Copy this into your box's Docker app")
        // Only ServerHost.LINUX gets the compose-up command; every other host gets the NAS app
        // wording.
        StepBody(
            if (state.host == ServerHost.LINUX)
                "Save this as docker-compose.yml on that machine, then run docker compose up -d in the same folder."
            else
                "Open Docker Manager or Container Manager on your NAS - some boxes call it Container Station - " +
                    "make a new project, and paste this in. Then start it.",
        )

        Spacer(Modifier.height(16.dp))

        val result = compose
        when (result) {
            // Nothing to paste, so nothing to copy or share.
            is CalroliaComposeResult.Refused -> {
                StepBody(result.message)
                Spacer(Modifier.height(20.dp))
                PrimaryButton("Change your folders", onFixFolders, true)
            }

            is CalroliaComposeResult.Generated -> {
                // Passed to PasteFile, which must attach it before requestFocus can succeed.
                val first = remember { FocusRequester() }
                val input = LocalInputModeManager.current
                // Keyed on Unit, so this runs once each time the Generated branch enters
                // composition.
                LaunchedEffect(Unit) {
                    // With keys, focus the file, trying once more a frame later if that fails.
                    if (input.forKeys()) {
                        // requestFocus throws if the requester is not attached yet, so the failure
                        // is caught rather than crashing the step.
                        if (runCatching { first.requestFocus() }.isFailure) {
                            // One frame gives PasteFile the chance to attach the requester, and a
                            // second failure is ignored.
                            withFrameNanos { }
                            runCatching { first.requestFocus() }
                        }
                    }
                    // Let layout settle before showing the top of the step.
                    withFrameNanos { }
                    withFrameNanos { }
                    measure.showTop()
                }

                // Shown before the file.
                StepBody(NewServerCopy.pasteDataFolder(result.dataPath))

                Spacer(Modifier.height(10.dp))

                // Trailing blanks are trimmed off for display only.
                val yaml = result.yaml.trimEnd().toString()
                // The focus target lives inside the file view, so with keys the first focus lands
                // on the file.
                PasteFile(yaml, measure, first)

                Spacer(Modifier.height(10.dp))
                StepBody("This holds no passwords. You choose your name and password in Calrolia, on the next screen but one, and it goes straight to your own server over your home network.")
                Spacer(Modifier.height(4.dp))
                StepBody("Your films are mounted read-only, which means the part of this that reads them cannot change them even if it wanted to.")

                Spacer(Modifier.height(16.dp))

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each button appears only when its callback is given, so with both null the
                    // row is empty.
                    if (onCopy != null) {
                        WizardButton(
                            if (copied) "Copied" else "Copy",
                            false,
                            {
                                // The copy hands over result.yaml with its trailing blanks, not
                                // the trimmed text shown on screen.
                                onCopy(result.yaml)
                                copied = true
                            },
                        )
                        Spacer(Modifier.width(12.dp))
                    }
                    if (onShare != null) {
                        WizardButton(
                            "Send it to myself",
                            false,
                            { onShare(result.yaml) },
                        )
                        Spacer(Modifier.width(12.dp))
                    }
                }

                Spacer(Modifier.height(16.dp))

                // Continuing does not depend on copying or sharing first.
                PrimaryButton("I have started it", onContinue)
            }
        }
    }
}
