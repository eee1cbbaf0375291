package com.calrolia.tv.setup

import com.calrolia.tv.source.SetupFlow

/**
 * The sign-in form's own words, without a Compose call in them.
 *
 * [credentialForm] decides which rungs the credential form has: the code lane appears only when
 * the door carries one and it is offered. [codeScreen] words the code lane's states: preparing,
 * waiting, and expired, with the way back to the credential form.
 */
object SignInCopy {

  /** The sign-in button. */
  const val SIGN_IN = "Sign in"

  /**
   * credentialForm hands this over as primaryBusy, the button's words while sign-in runs.
   */
  const val SIGNING_IN = "Signing in..."

  /** The code screen's preparing and waiting words. */
  const val PREPARING = "Preparing your code..."

  /**
   * codeScreen puts every state's words into each CodeScreen, so rendered() lists preparing,
   * waiting and expired together.
   */
  const val WAITING = "Waiting for approval..."

  /** The forgotten-password rung. */
  const val FORGOT_PASSWORD = "Forgot password?"

  /** Its text. */
  const val FORGOT_PASSWORD_BODY =
      "Ask the person who runs your Calrolia server to set you a new one. They do it from the " +
          "family computer: Settings, then Household members."
  /**
   * For a reader who runs the server; credentialForm puts no forgotten-password text in its rungs,
   * only FORGOT_PASSWORD.
   */
  const val FORGOT_PASSWORD_OWNER =
      "If you run the server yourself, the recovery steps are in the server guide."
  /**
   * The button that closes the forgotten-password text.
   */
  const val FORGOT_PASSWORD_CLOSE = "Close"

  /** The sign-in form's whole decision; see the [CredentialForm] fields for what each means. */
  fun credentialForm(
      flow: SetupFlow,
      copy: WizardCopy,
      quickConnectEnabled: Boolean?,
      codeLaneOffered: Boolean,
      phone: Boolean,
  ): CredentialForm =
      CredentialForm(
          line = quickConnectOffNotice(flow, copy, quickConnectEnabled)
              ?: copy.credentialsInstruction,
          primary = SIGN_IN,
          primaryBusy = SIGNING_IN,
          codeLaneRung =
              copy.codeLane?.takeIf { codeLaneOffered }?.let {
                // Null unless the copy carries a code lane and it is offered; phone picks the
                // phone wording, and rendered() drops a null rung.
                if (phone) it.buttonPhone else it.button
              },
          forgotRung = FORGOT_PASSWORD,
      )

  /** The credential form's words. [codeLaneRung] is null when there is no code lane. */
  data class CredentialForm(
      val line: String,
      val primary: String,
      val primaryBusy: String,
      val codeLaneRung: String?,
      val forgotRung: String,
  ) {
    /** The rungs on screen. */
    fun rendered(): List<String> = listOfNotNull(line, primary, codeLaneRung, forgotRung)
  }

  /** The code lane's screen: four words plus the way back. */
  fun codeScreen(lane: WizardCopy.CodeLane, phone: Boolean): CodeScreen =
      CodeScreen(
          line = if (phone) lane.instructionPhone else lane.instruction,
          preparing = PREPARING,
          waiting = WAITING,
          expired = "That code expired before it was approved.",
          credentialRung = lane.credentialLaneButton,
      )

  /** The code screen's words. */
  data class CodeScreen(
      val line: String,
      val preparing: String,
      val waiting: String,
      val expired: String,
      val credentialRung: String,
  ) {
    /** The rungs on screen. */
    fun rendered(): List<String> = listOf(line, preparing, waiting, expired, credentialRung)
  }
}
