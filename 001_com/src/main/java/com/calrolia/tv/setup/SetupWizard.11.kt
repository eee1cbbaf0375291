package com.calrolia.tv.setup

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.calrolia.tv.source.SetupFlow

/** Trims a server address and prefixes "http://" when it carries no http or https scheme. */
internal fun normalizeUrl(input: String): String {
  val trimmed = input.trim()
  return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) trimmed else "http://$trimmed"
}

/**
 * Sign-in step. With [onDirectInstead] and a code lane, shows Quick Connect straight away.
 * Otherwise the credential form leads when [passwordFirst] is set or Quick Connect may not lead;
 * if not, the server is prechecked first and the form falls back to the password when Quick
 * Connect is not confirmed enabled.
 */
@Composable
internal fun SignInStep(
  flow: SetupFlow,
  copy: WizardCopy,
  passwordFirst: Boolean,
  onSignedIn: () -> Unit,
  onDirectInstead: (() -> Unit)? = null,
) {
  val codeLane = copy.codeLane
  if (onDirectInstead != null && codeLane != null) {
    QuickConnectSignIn(
      lane = codeLane,
      flow = flow,
      onSignedIn = onSignedIn,
      onUsePassword = onDirectInstead,
    )
    return
  }

  val riding = passwordFirst || !quickConnectMayLead(flow)
  // remember keeps the first value, so a later change in riding does not reset the chosen form.
  val usePassword: MutableState<Boolean> = remember { mutableStateOf(riding) }
  val quickConnectEnabled: MutableState<Boolean?> = remember { mutableStateOf(null) }
  val probed: MutableState<Boolean> = remember { mutableStateOf(false) }

  LaunchedEffect(riding) {
    if (!riding) {
      val decision = quickConnectPrecheck(flow)
      quickConnectEnabled.value = decision
      probed.value = true
      // A null result counts as not enabled, so any answer other than true switches to the
      // password form.
      if (decision != true) usePassword.value = true
    }
  }

  // Stays null until the precheck has finished. After that, a missing answer becomes false.
  val precheckDecision: Boolean? = if (!probed.value) null else (quickConnectEnabled.value ?: false)

  if (!riding && !probed.value) {
    // Precheck still running.
    StepColumn { CircularProgressIndicator() }
  } else if (!usePassword.value && codeLane != null) {
    QuickConnectSignIn(codeLane, flow, onSignedIn) { usePassword.value = true }
  } else {
    PasswordSignIn(
      flow = flow,
      copy = copy,
      onSignedIn = onSignedIn,
      onCancel = { usePassword.value = false },
      quickConnectAvailable = quickConnectLaneReachable(flow, precheckDecision),
      quickConnectEnabled = quickConnectEnabled.value,
    )
  }
}
