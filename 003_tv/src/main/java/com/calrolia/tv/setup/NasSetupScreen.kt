package com.calrolia.tv.setup

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The set-up-your-NAS branch of the wizard, one [NasSetupStep] at a time: the companion's compose
 * file to paste, the wait for it to answer, the server's admin sign-in, the plan to approve, the
 * claim, and the Tailscale steps after it. The words are [NasSetupCopy]'s.
 *
 * It fills the wizard's `nasBranch` slot once [lan], [claimCode] and [onCopy] are bound:
 * `{ nas, address, onClaimed, onExit -> NasSetupScreen(nas, address, lan, claimCode, onCopy, onClaimed, onExit) }`.
 *
 * @param serverAddress the server's address as the wizard has it, typed or discovered.
 * @param onClaimed the server is set up; the wizard connects to [serverAddress].
 * @param onExit leaves the branch for the wizard's own step.
 */
@Composable
fun NasSetupScreen(
    state: NasSetupState,
    serverAddress: String,
    lan: CompanionLan,
    claimCode: suspend () -> String,
    onCopy: ((String) -> Unit)?,
    onClaimed: () -> Unit,
    onExit: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Held here, not in the state, so it lives only as long as the screen and never in a file.
    val adminPassword = remember { mutableStateOf("") }
    val jellyfinUrl = serverAddress.trim().takeIf { it.isNotEmpty() }?.let(::normalizeAddress)
    val companionUrl = jellyfinUrl?.let { companionUrlFor(it) }
    val reader = remember(lan, companionUrl, state) { companionUrl?.let { CompanionStatusReader(lan, it, state) } }
    val step = state.step

    // Once the file is started, or a claim has landed, wait for the companion to answer. Look
    // again bumps pollAttempt and waits once more.
    LaunchedEffect(step == NasSetupStep.Waiting, reader, state.pollAttempt) {
        val read = reader ?: return@LaunchedEffect
        if (state.step != NasSetupStep.Waiting) return@LaunchedEffect
        state.timedOut = false
        val answer = awaitCompanion { runCatching { read() }.getOrNull() }
        if (answer != null) state.status = answer
        state.timedOut = answer == null
    }

    // While a Tailscale sign-in or the public address approval is pending, ask again every poll
    // until neither is needed; a failed look keeps the last status.
    val onTailscale = step == NasSetupStep.TailscaleLogin || step == NasSetupStep.FunnelEnable
    LaunchedEffect(onTailscale, reader) {
        val read = reader ?: return@LaunchedEffect
        while (state.step == NasSetupStep.TailscaleLogin || state.step == NasSetupStep.FunnelEnable) {
            delay(NAS_POLL_MS)
            runCatching { read() }.getOrNull()?.let { state.status = it }
        }
    }

    StepColumn {
        if (jellyfinUrl == null || companionUrl == null) {
            StepTitle(NasSetupCopy.PASTE_TITLE)
            StepBody(NasSetupCopy.NO_ADDRESS)
            Spacer(Modifier.height(20.dp))
            WizardButton(NasSetupCopy.BACK, false, onExit, autoFocus = true)
            return@StepColumn
        }
        val back = { state.stepBack(onExit) }
        when (step) {
            NasSetupStep.Paste -> NasPasteStep(state, jellyfinUrl, onCopy, back)
            NasSetupStep.Waiting -> {
                StepTitle(NasSetupCopy.WAITING_TITLE)
                if (state.timedOut) StepBody(NasSetupCopy.WAITING_TIMEOUT)
                else SearchingLine(NasSetupCopy.WAITING_BODY)
                Spacer(Modifier.height(20.dp))
                Row {
                    PrimaryButton(NasSetupCopy.RETRY, { state.pollAttempt += 1 }, state.timedOut)
                    Spacer(Modifier.width(12.dp))
                    WizardButton(NasSetupCopy.BACK, false, back)
                }
            }
            NasSetupStep.Ready -> NasReadyStep(state, scope, lan, companionUrl, jellyfinUrl, adminPassword, back)
            NasSetupStep.Planning -> {
                StepTitle(NasSetupCopy.PLANNING_TITLE)
                SearchingLine(NasSetupCopy.PLANNING_BODY)
            }
            NasSetupStep.Confirm -> NasConfirmStep(
                state,
                ClaimAction(companionUrl, scope, state, lan, jellyfinUrl, claimCode, adminPassword),
                back,
            )
            NasSetupStep.Claiming -> {
                StepTitle(NasSetupCopy.CLAIMING_TITLE)
                SearchingLine(NasSetupCopy.CLAIMING_BODY)
            }
            NasSetupStep.TailscaleLogin -> NasLinkStep(
                NasSetupCopy.TAILSCALE_TITLE, NasSetupCopy.TAILSCALE_BODY, state.status?.loginUrl,
                NasSetupCopy.TAILSCALE_QR_HINT, NasSetupCopy.TAILSCALE_NO_QR, NasSetupCopy.TAILSCALE_WAITING,
                NasSetupCopy.TAILSCALE_LATER, onClaimed,
            )
            NasSetupStep.FunnelEnable -> NasLinkStep(
                NasSetupCopy.FUNNEL_TITLE, NasSetupCopy.FUNNEL_BODY, state.status?.funnelEnableUrl,
                NasSetupCopy.FUNNEL_QR_HINT, NasSetupCopy.FUNNEL_NO_QR, NasSetupCopy.FUNNEL_WAITING,
                NasSetupCopy.FUNNEL_LATER, onClaimed,
            )
            NasSetupStep.Done -> {
                StepTitle(NasSetupCopy.DONE_TITLE)
                StepBody(NasSetupCopy.DONE_BODY)
                NasSetupCopy.doneTailnet(state.status?.tailnet)?.let { StepBody(it) }
                Spacer(Modifier.height(20.dp))
                PrimaryButton("Continue", onClaimed, true)
            }
            NasSetupStep.ClaimedElsewhere -> {
                StepTitle(NasSetupCopy.ELSEWHERE_TITLE)
                StepBody(NasSetupCopy.ELSEWHERE_BODY)
                Spacer(Modifier.height(20.dp))
                PrimaryButton(NasSetupCopy.BACK, back, true)
            }
            NasSetupStep.AlreadyClaimed -> {
                StepTitle(NasSetupCopy.ALREADY_TITLE)
                StepBody(NasSetupCopy.ALREADY_BODY)
                state.problem?.let { StepBody(it) }
                Spacer(Modifier.height(20.dp))
                PrimaryButton(NasSetupCopy.BACK, back, true)
            }
        }
    }
}

/** The companion's compose file, made from the NAS's docker folder, the media folder and the graphics chip. */
@Composable
private fun NasPasteStep(
    state: NasSetupState,
    jellyfinUrl: String,
    onCopy: ((String) -> Unit)?,
    onBack: () -> Unit,
) {
    var copied by remember { mutableStateOf(false) }
    val (configPath, tailscalePath) = ComposeGenerator.defaultPaths(state.dockerRoot)
    val compose = ComposeGenerator.generate(
        ComposeRequest(
            configPath = configPath,
            tailscaleStatePath = tailscalePath,
            imageTag = COMPANION_IMAGE_TAG,
            jellyfinUrl = jellyfinUrl,
            mediaPath = state.mediaPath,
            passGraphicsDevice = state.passGraphicsDevice,
        ),
    )

    StepTitle(NasSetupCopy.PASTE_TITLE)
    StepBody(NasSetupCopy.PASTE_BODY)
    Spacer(Modifier.height(16.dp))
    StepBody(NasSetupCopy.PASTE_WHICH_NAS)
    Spacer(Modifier.height(8.dp))
    Row {
        NasDockerRoot.entries.forEach { nas ->
            WizardButton(nas.label, state.dockerRoot == nas.root, { state.dockerRoot = nas.root })
            Spacer(Modifier.width(12.dp))
        }
    }
    Spacer(Modifier.height(10.dp))
    WizardTextField(state.dockerRoot, { state.dockerRoot = it }, {}, NasDockerRoot.Synology.root)
    StepBody(NasSetupCopy.PASTE_PATH_HINT)
    Spacer(Modifier.height(16.dp))
    StepBody(NasSetupCopy.PASTE_WHICH_MEDIA)
    WizardTextField(state.mediaPath, { state.mediaPath = it }, {}, NewServerCopy.FOLDERS_HINT_NAS)
    StepBody(NasSetupCopy.PASTE_MEDIA_HINT)
    Spacer(Modifier.height(16.dp))
    StepBody(if (state.passGraphicsDevice) NasSetupCopy.PASTE_GRAPHICS_ON else NasSetupCopy.PASTE_GRAPHICS_OFF)
    WizardButton(
        if (state.passGraphicsDevice) NasSetupCopy.PASTE_GRAPHICS_DROP else NasSetupCopy.PASTE_GRAPHICS_KEEP,
        false,
        { state.passGraphicsDevice = !state.passGraphicsDevice },
    )
    Spacer(Modifier.height(16.dp))
    when (compose) {
        // Nothing to paste until the folders are usable; the reasons say what to change.
        is ComposeResult.Refused -> StepBody(compose.message)
        is ComposeResult.Generated -> {
            MonoCard(compose.yaml.trimEnd(), tall = true)
            Spacer(Modifier.height(10.dp))
            StepBody(NasSetupCopy.PASTE_REASSURANCE)
            if (onCopy != null) {
                Spacer(Modifier.height(10.dp))
                WizardButton(
                    if (copied) NasSetupCopy.COPIED else NasSetupCopy.COPY,
                    false,
                    { onCopy(compose.yaml); copied = true },
                )
            }
        }
    }
    Spacer(Modifier.height(20.dp))
    Row {
        if (compose is ComposeResult.Generated) {
            PrimaryButton(NasSetupCopy.PASTE_CONTINUE, { state.pasted = true })
            Spacer(Modifier.width(12.dp))
        }
        WizardButton(NasSetupCopy.BACK, false, onBack)
    }
}

/** The companion answered: the server's admin sign-in, then the companion plans the setup. */
@Composable
private fun NasReadyStep(
    state: NasSetupState,
    scope: CoroutineScope,
    lan: CompanionLan,
    companionUrl: String,
    jellyfinUrl: String,
    adminPassword: MutableState<String>,
    onBack: () -> Unit,
) {
    val status = state.status
    StepTitle(NasSetupCopy.READY_TITLE)
    if (status?.serverReachable == false) StepBody(NasSetupCopy.READY_NO_SERVER)
    StepBody(if (status?.startupWizardCompleted == true) NasSetupCopy.CLAIM_EXISTING_SERVER else NasSetupCopy.CLAIM_WARNING)
    Spacer(Modifier.height(16.dp))
    StepBody("Your server's administrator")
    WizardTextField(state.adminUser, { state.adminUser = it }, {}, "The name you sign in to it with", autoFocus = true)
    Spacer(Modifier.height(10.dp))
    StepBody("Its password")
    WizardTextField(adminPassword.value, { adminPassword.value = it }, {}, "The password that goes with it", secret = true)
    if (state.needsMediaFolder) {
        Spacer(Modifier.height(10.dp))
        StepBody(NasSetupCopy.READY_NEEDS_MEDIA)
    }
    state.problem?.let {
        Spacer(Modifier.height(10.dp))
        StepBody(it)
    }
    Spacer(Modifier.height(20.dp))
    Row {
        PrimaryButton(
            if (status?.startupWizardCompleted == true) NasSetupCopy.READY_CONTINUE_CONFIGURED else NasSetupCopy.READY_CONTINUE,
            {
                // A server still to be built needs the media folder first; the paste step asks for it.
                if (!state.needsMediaFolder) {
                    scope.launch { state.propose(lan, companionUrl, jellyfinUrl, adminPassword.value) }
                }
            },
        )
        Spacer(Modifier.width(12.dp))
        WizardButton(NasSetupCopy.BACK, false, onBack)
    }
}

/** The companion's plan, to approve before anything is changed. */
@Composable
private fun NasConfirmStep(state: NasSetupState, onApprove: () -> Unit, onBack: () -> Unit) {
    val plan = state.plan ?: return
    StepTitle(NasSetupCopy.CONFIRM_TITLE)
    StepBody(NasSetupCopy.CONFIRM_BODY)
    plan.blocked?.let {
        Spacer(Modifier.height(10.dp))
        StepBody(it)
    }
    if (plan.create.isEmpty() && plan.keep.isEmpty()) {
        Spacer(Modifier.height(10.dp))
        StepBody(NasSetupCopy.CONFIRM_NOTHING)
    }
    plan.create.forEach {
        Spacer(Modifier.height(8.dp))
        StepBody("${it.name} - ${NasSetupCopy.libraryKind(it.type)} - ${it.path}")
        if (it.why.isNotBlank()) StepBody(it.why)
    }
    if (plan.create.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        StepBody(NasSetupCopy.CONFIRM_PATHS)
    }
    if (plan.keep.isNotEmpty()) {
        Spacer(Modifier.height(12.dp))
        StepBody(NasSetupCopy.CONFIRM_KEEPING)
        plan.keep.forEach { StepBody("${it.library} - ${it.folder}") }
    }
    if (plan.differs.isNotEmpty()) {
        Spacer(Modifier.height(12.dp))
        StepBody(NasSetupCopy.CONFIRM_DIFFERS)
        plan.differs.forEach { StepBody("${it.library} - ${it.why}") }
    }
    if (plan.skipped.isNotEmpty()) {
        Spacer(Modifier.height(12.dp))
        StepBody(NasSetupCopy.CONFIRM_SKIPPED)
        plan.skipped.forEach { StepBody("${it.folder} - ${it.why}") }
    }
    if (plan.transcoding.line.isNotBlank()) {
        Spacer(Modifier.height(12.dp))
        StepBody(plan.transcoding.line)
    }
    state.problem?.let {
        Spacer(Modifier.height(12.dp))
        StepBody(it)
    }
    Spacer(Modifier.height(20.dp))
    Row {
        // A blocked plan is shown, never approved.
        if (plan.blocked == null) {
            PrimaryButton(NasSetupCopy.CONFIRM_APPROVE, onApprove, true)
            Spacer(Modifier.width(12.dp))
        }
        WizardButton(NasSetupCopy.BACK, false, onBack, autoFocus = plan.blocked != null)
    }
}

/** A link the person opens on their phone (a code when it fits), while Calrolia watches for the result. */
@Composable
private fun NasLinkStep(
    title: String,
    body: String,
    link: String?,
    qrHint: String,
    noQr: String,
    waiting: String,
    later: String,
    onLater: () -> Unit,
) {
    val matrix = remember(link) { link?.let(QrCode::encode) }
    StepTitle(title)
    StepBody(body)
    Spacer(Modifier.height(16.dp))
    when {
        matrix != null -> {
            QrCodeImage(matrix, size = 240.dp)
            Spacer(Modifier.height(8.dp))
            StepBody(qrHint)
        }
        link != null -> StepBody(noQr)
    }
    if (link != null) {
        Spacer(Modifier.height(12.dp))
        MonoCard(link)
    }
    Spacer(Modifier.height(12.dp))
    StepBody(waiting)
    Spacer(Modifier.height(20.dp))
    WizardButton(later, false, onLater, autoFocus = true)
}
