/*
 * Runs the Windows PC part of the new-server wizard as a chain of steps that all read and write
 * one shared NewServerState. The path is: Docker check, then writing the server files (and
 * starting them when asked), then the firewall rule, then sleep, then the address, and finally the
 * Owner step. Each slow call to PcHostBringUp runs in a LaunchedEffect or in the given
 * CoroutineScope. The caller first sets state.pcBusy and clears the result field, so the
 * composables show a waiting view until the answer lands. Screens move forward only by assigning
 * state.step, and the helpers startHere, toSleepStep and toAddressStep do that together with
 * starting the background work.
 */
package com.calrolia.tv.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.setup.pchost.DockerState
import com.calrolia.tv.setup.pchost.FirewallState
import com.calrolia.tv.setup.pchost.PcHostBringUp
import com.calrolia.tv.setup.pchost.PcHostCommands
import com.calrolia.tv.setup.pchost.PcHostCopy
import com.calrolia.tv.setup.pchost.PcStartAnswer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The Windows PC steps of the new-server wizard: Docker Desktop, starting the
// server, the firewall rule, sleep, and the address to type on the TV.

private const val FAILED_TITLE_PC = "That did not finish"

private const val CONTINUE_PC = "Continue"

@Composable
fun PcHostSteps(
    state: NewServerState,
    pc: PcHostBringUp,
    scope: CoroutineScope,
    onCopy: ((String) -> Unit)?,
) {
    // Any step outside the PC group renders nothing here, so this can be composed next to the
    // other step groups without checking the step first.
    when (state.step) {
        NewServerStep.PcDocker -> PcDockerStep(state, pc, scope)
        NewServerStep.PcWorking -> PcWorkingStep(state, pc, scope, onCopy)
        NewServerStep.PcFirewall -> PcFirewallStep(state, pc, scope)
        NewServerStep.PcSleep -> PcSleepStep(state, pc, scope)
        NewServerStep.PcAddress -> PcAddressStep(state)
        else -> {}
    }
}

/**
 * Looks for Docker Desktop each time the step is entered or Look again is
 * pressed, and plans the port the server will use.
 */
@Composable
private fun PcDockerStep(
    state: NewServerState,
    pc: PcHostBringUp,
    scope: CoroutineScope,
) {
    // Keyed on findAttempt as well as step, so each Look again press (findAttempt going from 1 to
    // 2, say) restarts the effect and probes Docker again, cancelling any probe still running.
    LaunchedEffect(state.step, state.findAttempt) {
        // Guards against the effect being restarted after the step has already moved on, so no
        // probe runs for a screen that is leaving.
        if (state.step != NewServerStep.PcDocker) return@LaunchedEffect
        // Setting busy first hides the previous answer while probing again, so an old Absent
        // result is not left on screen under a fresh Look again.
        state.pcBusy = true
        state.pcDocker = pc.probeDocker()
        // Planned now so the ready screen can show the port it is going to use.
        state.pcPlannedPort = pc.choosePort()
        state.pcBusy = false
    }

    val docker = state.pcDocker
    // pcDocker is null until the first probe returns, so the checking text covers both the very
    // first visit and every re-probe.
    if (docker == null || state.pcBusy) {
        StepTitle("Checking what this PC already has")
        StepBody(
            "Calrolia runs your server inside Docker Desktop, which is free software from " +
                "Docker that this PC needs once. Looking for it now.",
        )
        return
    }

    when (docker) {
        is DockerState.Absent -> {
            StepTitle("This PC needs Docker Desktop first")
            StepBody(
                "Docker Desktop is free, it comes from Docker rather than from us, and Calrolia " +
                    "does not install it for you - it is your machine and their licence to " +
                    "accept. Get it from docker.com, run the installer, and let it restart your " +
                    "PC when it asks. Then come back to this screen and press Look again. We " +
                    "will be here.",
            )
            Spacer(Modifier.height(12.dp))
            MonoCard("docker.com/products/docker-desktop")
            LookAgainRow(state, pc, scope)
        }
        is DockerState.TooOld -> {
            StepTitle("Docker Desktop needs updating")
            StepBody(PcHostCopy.dockerTooOldBody(docker.version))
            LookAgainRow(state, pc, scope)
        }
        is DockerState.NotRunning -> {
            StepTitle("Docker Desktop is here but not running")
            StepBody(
                "Start Docker Desktop from your Start menu and wait for its whale to stop " +
                    "moving, then press Look again. While you are in there, turn on " +
                    "\"Start Docker Desktop when you sign in\" - your Calrolia server runs while " +
                    "Docker Desktop runs, so that setting is what brings your server back after a " +
                    "restart.",
            )
            LookAgainRow(state, pc, scope)
        }
        is DockerState.Ready -> {
            StepTitle("This PC is ready")
            StepBody(PcHostCopy.dockerReady(docker.engineVersion))
            Spacer(Modifier.height(16.dp))
            // If no port was planned yet, the default port is shown instead, so this list always
            // has a number to print.
            for (line in PcHostCopy.whatHappensNext(state.pcPlannedPort ?: PcHostCommands.DEFAULT_PORT)) {
                StepBody(line)
                Spacer(Modifier.height(6.dp))
            }
            Spacer(Modifier.height(14.dp))
            // runIt = true writes the files and starts the server; the Look again row offers the
            // same call with runIt = false, which only writes the files.
            PrimaryButton("Set my server up", { startHere(state, pc, scope, runIt = true) }, true)
        }
    }
}

@Composable
private fun LookAgainRow(
    state: NewServerState,
    pc: PcHostBringUp,
    scope: CoroutineScope,
) {
    Spacer(Modifier.height(20.dp))
    Row {
        // Only bumps the counter; the LaunchedEffect in PcDockerStep sees the new key and re-runs
        // the probe and the port choice.
        PrimaryButton("Look again", { state.findAttempt += 1 }, true)
        Spacer(Modifier.width(12.dp))
        WizardButton(
            "Everything is ready for Docker Desktop",
            false,
            { startHere(state, pc, scope, runIt = false) },
        )
    }
}

/**
 * Moves to the working step and starts the server in the background. Clearing pcStart and setting
 * pcBusy before the launch makes PcWorkingStep show its progress text rather than an answer from
 * an earlier try. pcRunIt is stored so that Try again repeats the same mode.
 */
private fun startHere(
    state: NewServerState,
    pc: PcHostBringUp,
    scope: CoroutineScope,
    runIt: Boolean,
) {
    state.step = NewServerStep.PcWorking
    state.pcStart = null
    state.pcRunIt = runIt
    state.pcBusy = true
    scope.launch {
        // The port planned on the Docker step is only a preference; the answer carries its own
        // port, and that is the one the next screens print.
        state.pcStart = pc.start(state.namedFolders, runIt = runIt, preferredPort = state.pcPlannedPort ?: PcHostCommands.DEFAULT_PORT)
        state.pcBusy = false
    }
}

/**
 * Shows the outcome of writing the server files and, when asked, starting them.
 */
@Composable
private fun PcWorkingStep(
    state: NewServerState,
    pc: PcHostBringUp,
    scope: CoroutineScope,
    onCopy: ((String) -> Unit)?,
) {
    val start = state.pcStart
    // Progress is shown both before any answer exists and while a retry is running.
    if (start == null || state.pcBusy) {
        StepTitle("Setting your server up")
        StepBody(
            "Writing the files and starting the server. The very first start also unpacks " +
                "the server itself, which can take a couple of minutes on a slow connection.",
        )
        return
    }

    when (start) {
        is PcStartAnswer.Running -> {
            StepTitle("Your server is running")
            StepBody(PcHostCopy.wroteFiles(start.port))
            Spacer(Modifier.height(10.dp))
            StepBody(
                "Back up C:\\CalroliaServer\\data. It is the only thing here that cannot be " +
                    "rebuilt: your libraries, everybody's accounts, and what they have watched. " +
                    "Your films are somewhere else and Calrolia never writes to them.",
            )
            Spacer(Modifier.height(20.dp))
            // The answer's base URL becomes the wizard's server address before moving on to the
            // firewall step.
            PrimaryButton(CONTINUE_PC, {
                state.address = start.baseUrl
                state.step = NewServerStep.PcFirewall
            }, true)
        }

        is PcStartAnswer.WroteOnly -> {
            StepTitle("Everything is ready for Docker Desktop")
            StepBody(
                "Calrolia has written the files, so there is one command left and it is the " +
                    "same one Calrolia would have run. Once Docker Desktop is installed and " +
                    "running, open PowerShell and paste this - then come back and press Look again.",
            )
            Spacer(Modifier.height(12.dp))
            MonoCard(PcHostCopy.guideCommand())
            Spacer(Modifier.height(10.dp))
            StepBody(PcHostCopy.wroteFiles(start.port))
            Spacer(Modifier.height(10.dp))
            StepBody(
                "Back up C:\\CalroliaServer\\data. It is the only thing here that cannot be " +
                    "rebuilt: your libraries, everybody's accounts, and what they have watched. " +
                    "Your films are somewhere else and Calrolia never writes to them.",
            )
            Spacer(Modifier.height(16.dp))
            Row {
                // Clears this answer so a later visit to the working step cannot show it again,
                // then returns to the Docker check with a bumped counter so it probes afresh.
                PrimaryButton("Look again", {
                    state.pcStart = null
                    state.findAttempt += 1
                    state.step = NewServerStep.PcDocker
                }, true)
                // The copy button appears only when the host supplied a clipboard callback.
                if (onCopy != null) {
                    Spacer(Modifier.width(12.dp))
                    CopyCommandButton(onCopy)
                }
            }
        }

        is PcStartAnswer.Failed -> {
            StepTitle(FAILED_TITLE_PC)
            StepBody(start.why)
            // Detail is optional; when present it is trimmed so leading or trailing blank lines do
            // not pad the card.
            start.detail?.let {
                Spacer(Modifier.height(12.dp))
                MonoCard(it.trim())
            }
            Spacer(Modifier.height(20.dp))
            Row {
                // Retries with the stored pcRunIt, so a failed write-only attempt is retried as
                // write-only, not as a full start.
                PrimaryButton("Try again", { startHere(state, pc, scope, runIt = state.pcRunIt) }, true)
                // The folder change is offered only when state.pcOffersFolders is set.
                if (state.pcOffersFolders) {
                    Spacer(Modifier.width(12.dp))
                    WizardButton("Change your folders", false, { state.changePcFolders() })
                }
            }
        }
    }
}

@Composable
private fun CopyCommandButton(onCopy: (String) -> Unit) {
    // Remembered per composition, so the label reads Copied after the first press and stays that
    // way until the button leaves the screen.
    var copied by remember { mutableStateOf(false) }
    WizardButton(
        if (copied) "Copied" else "Copy the command",
        false,
        {
            onCopy(PcHostCopy.guideCommand())
            copied = true
        },
    )
}

/**
 * Shows the firewall rule for the server's port and offers to add it.
 */
@Composable
private fun PcFirewallStep(
    state: NewServerState,
    pc: PcHostBringUp,
    scope: CoroutineScope,
) {
    // The port reported by the server if there is one, otherwise the default, so the rules shown
    // always name a port.
    val port = state.pcPort ?: PcHostCommands.DEFAULT_PORT

    StepTitle("One click, so your TV can reach this PC")
    StepBody(
        "Windows blocks other devices from reaching this PC, and it does it silently - no box " +
            "pops up asking, so nothing looks wrong until your TV cannot find the server. " +
            "Calrolia has written the one rule that fixes it, for your home network only. " +
            "Windows will ask you to allow it once.",
    )
    Spacer(Modifier.height(12.dp))
    MonoCard(PcHostCopy.firewallRules(port))
    Spacer(Modifier.height(8.dp))
    StepBody(
        "The first line clears any older Calrolia rule, so this is safe to run more than once. " +
            "It touches nothing else in your firewall.",
    )
    Spacer(Modifier.height(6.dp))
    StepBody(PcHostCopy.firewallScriptIs("C:\\CalroliaServer\\allow-through-firewall.ps1"))

    // The outcome text appears only once a result has been recorded, either by Allow it or by Not
    // now.
    state.pcFirewall?.let { result ->
        Spacer(Modifier.height(12.dp))
        StepBody(
            when (result) {
                FirewallState.ALLOWED ->
                    "Allowed. Your other devices can reach this PC on your home network."
                FirewallState.DECLINED ->
                    "Not allowed yet - so this server works on this PC and nowhere else. Nothing " +
                        "is broken and you can do this at any time from Settings. Until you do, " +
                        "your TV and your phone will not be able to reach it."
                FirewallState.FAILED ->
                    "Windows would not let Calrolia add those rules. The exact lines are in the " +
                        "file named above - an administrator can run them by hand, and everything " +
                        "else here is already done."
            },
        )
    }

    Spacer(Modifier.height(20.dp))
    Row {
        // pcBusy is set before the coroutine starts, so the flag is already up on the next frame;
        // pcFirewallAllow also gets the scope for any further launches it makes.
        PrimaryButton("Allow it", {
            state.pcBusy = true
            scope.launch { pcFirewallAllow(state, pc, scope) }
        }, true)
        Spacer(Modifier.width(12.dp))
        WizardButton("Not now", false, {
            // DECLINED is recorded only when nothing is recorded yet, so an earlier ALLOWED or
            // FAILED survives a later Not now.
            if (state.pcFirewall == null) state.pcFirewall = FirewallState.DECLINED
            toSleepStep(state, pc, scope)
        })
    }
}

/** Moves to the sleep step and reads this PC's sleep setting. */
internal fun toSleepStep(
    state: NewServerState,
    pc: PcHostBringUp,
    scope: CoroutineScope,
) {
    // The step changes at once and the sleep reading follows asynchronously; PcSleepStep shows
    // only its title while pcSleep is null or pcBusy is set.
    state.step = NewServerStep.PcSleep
    scope.launch {
        state.pcBusy = true
        state.pcSleep = pc.readSleep()
        state.pcBusy = false
    }
}

/**
 * Offers to keep this PC awake when it is set to sleep; when it is not, moves
 * straight on to the address.
 */
@Composable
private fun PcSleepStep(
    state: NewServerState,
    pc: PcHostBringUp,
    scope: CoroutineScope,
) {
    val sleep = state.pcSleep
    val busy = state.pcBusy

    // Keyed on both values, so it runs again when the reading arrives and when busy drops after
    // keeping the PC awake.
    LaunchedEffect(sleep, busy) {
        // No sleep timer to turn off and nothing changed here: skip to the address.
        if (!state.pcBusy && sleep != null && !sleep.armed && !state.pcKeptAwake) {
            toAddressStep(state, pc, scope)
        }
    }

    if (sleep == null || busy) {
        StepTitle("This PC goes to sleep")
        return
    }

    // When the PC is not set to sleep and was not kept awake here, only the title shows, briefly,
    // until the effect above moves on.
    if (!sleep.armed) {
        StepTitle("This PC goes to sleep")
        if (state.pcKeptAwake) {
            StepBody("Done. This PC will stay awake while it is plugged in.")
            Spacer(Modifier.height(20.dp))
            PrimaryButton(CONTINUE_PC, { toAddressStep(state, pc, scope) }, true)
        }
        return
    }

    StepTitle("This PC goes to sleep")
    // A missing minutes value is passed as 0.
    StepBody(PcHostCopy.sleepBody(sleep.minutes ?: 0))
    Spacer(Modifier.height(12.dp))
    // The script without its comment and error-handling lines.
    MonoCard(
        PcHostCommands.sleepScript()
            .filterNot { it.startsWith("#") || it.startsWith("\$Error") }
            .joinToString("\r\n"),
    )
    Spacer(Modifier.height(20.dp))
    Row {
        // Busy reduces the screen to its title while pcSleepKeepAwake runs, and both effect keys
        // change again when it finishes.
        PrimaryButton("Keep this PC awake", {
            state.pcBusy = true
            scope.launch { pcSleepKeepAwake(state, pc) }
        }, true)
        Spacer(Modifier.width(12.dp))
        WizardButton("Leave it as it is", false, { toAddressStep(state, pc, scope) })
    }
}

/** Moves to the address step once and looks up the address the TV should use. */
private fun toAddressStep(
    state: NewServerState,
    pc: PcHostBringUp,
    scope: CoroutineScope,
) {
    // Both the auto-skip effect and the buttons can call this. The guard makes a second call a
    // no-op, so the lookup is not restarted and an address already found is not wiped.
    if (state.step == NewServerStep.PcAddress) return
    // Clearing the address and raising busy before changing step means PcAddressStep never shows
    // an address from an earlier run.
    state.pcTvAddress = null
    state.pcBusy = true
    state.step = NewServerStep.PcAddress
    scope.launch {
        val port = state.pcPort ?: PcHostCommands.DEFAULT_PORT
        // A null result is what PcAddressStep treats as this PC not being on a home network.
        state.pcTvAddress = pc.tvAddress(port)
        state.pcBusy = false
    }
}

/**
 * Shows the address to type on the TV, or says why there is none yet.
 */
@Composable
private fun PcAddressStep(state: NewServerState) {
    val address = state.pcTvAddress

    StepTitle("On your TV, type this in")
    // While the address is being looked up, only the title is shown.
    if (state.pcBusy) return
    // Reached only after the lookup finished and returned no address.
    if (address == null) {
        StepBody(
            "This PC does not appear to be on a home network right now, so there is no " +
                "address to give your TV yet. Everything else is set up - connect this PC to " +
                "your home network and the address will be in Settings under Your server.",
        )
    } else {
        StepBody(
            "Open Calrolia on your television, choose \"Connect to your server\", and type this " +
                "address. It is the only thing on this whole setup you have to type anywhere else.",
        )
        Spacer(Modifier.height(14.dp))
        BigAddress(address)
        Spacer(Modifier.height(12.dp))
        StepBody(
            "Your TV cannot find this one by itself. A server on a NAS announces itself to the " +
                "house; one inside Docker Desktop on a PC cannot, so you tell the TV where it is, once.",
        )
    }
    Spacer(Modifier.height(12.dp))
    // The else branch covers both DECLINED and no recorded result, so skipping the firewall answer
    // entirely still shows the not-allowed message.
    val firewall = when (state.pcFirewall) {
        FirewallState.ALLOWED ->
            "Allowed. Your other devices can reach this PC on your home network."
        FirewallState.FAILED ->
            "Windows would not let Calrolia add those rules. The exact lines are in the file " +
                "named above - an administrator can run them by hand, and everything else here " +
                "is already done."
        else ->
            "Not allowed yet - so this server works on this PC and nowhere else. Nothing is " +
                "broken and you can do this at any time from Settings. Until you do, your TV and " +
                "your phone will not be able to reach it."
    }
    StepBody(firewall)
    Spacer(Modifier.height(12.dp))
    StepBody(
        "Your server runs while Docker Desktop runs. In Docker Desktop's settings, turn on " +
            "\"Start Docker Desktop when you sign in\" so your server comes back on its own " +
            "after a restart.",
    )
    Spacer(Modifier.height(20.dp))
    // Owner is outside the PC group, so PcHostSteps stops rendering anything once this is pressed.
    PrimaryButton("Now let's make it yours", { state.step = NewServerStep.Owner }, true)
}

@Composable
private fun BigAddress(address: String) {
    // The clip and the border use the same 10dp rounded shape, so the background and the outline
    // follow the same corners.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(CalroliaColors.surface)
            .border(1.dp, CalroliaColors.outline, RoundedCornerShape(10.dp))
            .padding(horizontal = 24.dp, vertical = 18.dp),
    ) {
        // The compact wizard metrics pick a 26sp address, and the full layout picks 40sp.
        val m = LocalWizardMetrics.current
        Text(
            text = address,
            color = CalroliaColors.onInk,
            fontSize = if (m.compact) 26.sp else 40.sp,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.sp,
        )
    }
}
