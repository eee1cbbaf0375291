/*
 * Three private composable stages of a device-migration flow, each drawn inside StepColumn and
 * driven by a MigrationController whose state is read again on every recomposition. Each stage
 * turns translated lines into typed text with rememberTypedSets and renders them with StepBody.
 * The line at controller.step is active until the last line reports that typing is done, and that
 * flag then hides the active marks. GuideStage and CodeStage show their buttons only after typing
 * ends. GuideStage starts migration through controller.begin, ConnectStage hands off to onCode or
 * onAddress, and CodeStage offers discover and cancel.
 */
package com.calrolia.tv.migrate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.setup.StepColumn
import kotlinx.coroutines.launch

/** The disclosure — what migration means and that both devices must be awake. */
@Composable
private fun GuideStage(controller: MigrationController, onSkip: () -> Unit) {
    StepColumn {
        val lines = listOf(
            Translation.tr(Key.MigrateMoveLists),
            Translation.tr(Key.MigrateSameWifi),
            Translation.tr(Key.MigrateBothAwake),
            Translation.tr(Key.MigrateNeverAuto),
        )
        // When typed is empty, only the heading, disclaimer and any buttons appear, because the
        // body column is skipped.
        val typed = rememberTypedSets(lines)
        // Keyed on lines, so a changed list of lines starts again with typingDone false.
        val typingDone = remember(lines) { mutableStateOf(false) }
        val openFocus = remember { FocusRequester() }

        StepTitle(Translation.tr(Key.MigrateHeading))
        if (typed.isNotEmpty()) {
            Column(
                modifier = Modifier.padding(top = 18.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                typed.forEachIndexed { i, line ->
                    StepBody(
                        text = line,
                        active = i == controller.step && !typingDone.value,
                        onTypingDone = if (i == lines.lastIndex) ({
                            typingDone.value = true
                            // The start button is composed only on the recomposition after
                            // typingDone changes, so its requester may not be attached yet.
                            // Compose's requestFocus throws in that case, so runCatching swallows
                            // the failure and the effect below retries.
                            runCatching { openFocus.requestFocus() }
                        }) else null,
                    )
                }
            }
        }
        Disclaimer(Translation.tr(Key.SetupDisclaimer))
        // Set on the first confirm, which removes the whole action row on the next recomposition.
        val startedOnce = remember { mutableStateOf(false) }
        if (typingDone.value && !startedOnce.value) {
            // Keyed on Unit, so it runs once each time the action row enters composition.
            LaunchedEffect(Unit) { openFocus.awaitAndRequestFocus() }
            StepActions {
                GlassButton(
                    label = Translation.tr(Key.MigrateStart),
                    modifier = Modifier.focusRequester(openFocus),
                    onConfirm = {
                        if (!startedOnce.value) {
                            startedOnce.value = true
                            controller.begin()
                        }
                    },
                )
                GlassButton(label = Translation.tr(Key.SetupSkip), onConfirm = onSkip)
            }
        }
    }
}

/** Stage one — read off the old device the six-digit code and the address it shows. */
@Composable
private fun ConnectStage(
    controller: MigrationController,
    onCode: () -> Unit,
    onAddress: () -> Unit,
) {
    val state = controller.state
    StepColumn {
        val lines = ordinals(5).map { Translation.tr(Key(it)) }
        val typed = rememberTypedSets(lines)
        val typingDone = remember(lines) { mutableStateOf(false) }
        // The same closing handle is attached to the disclaimer and settled once typing is done.
        val closing = rememberClosingLine()

        StepTitle(Translation.tr(Key.MigrateReceiveHeading))
        Column(
            modifier = Modifier.padding(top = 18.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            typed.forEachIndexed { i, line ->
                StepBody(
                    text = line,
                    active = i == controller.step && !typingDone.value,
                    onTypingDone = if (i == lines.lastIndex) ({ typingDone.value = true }) else null,
                )
            }
        }
        // Bring the closing line into view once typing has finished.
        if (typingDone.value) LaunchedEffect(Unit) { closing.settle() }
        // Shown even before typing ends, with six dashes while the controller has no code.
        StepEmphasis(state.code ?: "------", centered = true)
        // Until typing finishes, takeIf yields null and nothing is drawn. Afterwards the last
        // typed line is shown again below the code, and lastOrNull skips an empty list.
        typed.takeIf { typingDone.value }?.lastOrNull()?.let {
            StepBody(it, active = true, onTypingDone = null)
        }
        StepCallout(
            Translation.tr(Key.MigrateWaitingOldCounterparty),
            extra = state.serverUrl?.let { url -> "${Translation.tr(Key.MigrateAddressLabel)} : $url" },
        )
        Disclaimer(Translation.tr(Key.SetupDisclaimer), closing)
        StepActions {
            GlassButton(label = Translation.tr(Key.MigrateConnectProceed), onConfirm = onCode)
            GlassButton(label = Translation.tr(Key.MigrateConnectManual), onConfirm = onAddress)
        }
    }
}

/** Stage two — the old device is discovered; pair it by code. */
@Composable
private fun CodeStage(controller: MigrationController) {
    val state = controller.state
    StepColumn {
        val lines = ordinals(4).map { Translation.tr(Key(it)) }
        val typed = rememberTypedSets(lines)
        val typingDone = remember(lines) { mutableStateOf(false) }

        StepTitle(Translation.tr(Key.MigrateCodeHeading))
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            typed.forEachIndexed { i, line ->
                StepBody(
                    text = line,
                    active = i == controller.step && !typingDone.value,
                    onTypingDone = if (i == lines.lastIndex) ({ typingDone.value = true }) else null,
                )
            }
        }
        if (typingDone.value) {
            Spacer(Modifier.height(10.dp))
            // Groups the code in threes. For example, "123456" becomes "123 456", and a null code
            // shows "------".
            StepEmphasis(text = state.code?.chunked(3)?.joinToString(" ") ?: "------", centered = true)
            // The discovery result and the error are checked separately, so both callouts can
            // appear together.
            state.discovered?.let { found ->
                Spacer(Modifier.height(10.dp))
                StepCallout("${Translation.tr(Key.MigrateFound)} : ${found.serverUrl}", active = true)
            }
            state.discoverError?.let {
                Spacer(Modifier.height(10.dp))
                StepCallout(it, active = true)
            }
            Disclaimer(Translation.tr(Key.SetupDisclaimer), rememberClosingLine())
            StepActions {
                // Refresh runs discovery again through the controller, and Cancel hands control
                // back to the controller.
                GlassButton(label = Translation.tr(Key.MigrateRefresh), onConfirm = controller::discover)
                GlassButton(label = Translation.tr(Key.Cancel), onConfirm = controller::cancel)
            }
        }
    }
}
