package com.calrolia.tv.setup

import com.calrolia.tv.source.SetupFlow

/**
 * The chrome a sign-in screen renders around the runtime credentials: the buttons, the
 * busy words, and the recovery link. The line at the top of [CredentialForm] and
 * [CodeScreen] comes from the flow's copy; these constants are what is drawn around it.
 */
object SignInCopy {

    /** The credential form's primary rung, before and while the attempt is in flight. */
    const val SIGN_IN = "Sign in"
    /**
     * Replaces SIGN_IN on the primary rung while the sign-in attempt is in flight.
     */
    const val SIGNING_IN = "Signing in..."

    /** The live-code screen's waiting words, before and once the code is on screen. */
    const val PREPARING = "Preparing your code..."
    /**
     * Replaces PREPARING once the code is on screen.
     */
    const val WAITING = "Waiting for approval..."

    /** The credential form's recovery rung. */
    const val FORGOT_PASSWORD = "Forgot password?"

    /**
     * The recovery text, one sentence per role: [FORGOT_PASSWORD_BODY] for a household
     * member, [FORGOT_PASSWORD_OWNER] for whoever runs the server.
     */
    const val FORGOT_PASSWORD_BODY =
        "Ask the person who runs your Calrolia server to set you a new one. " +
            "They do it in the Calrolia app on a Windows PC: Settings, then " +
            "Server settings, then Household members. mediahub.example/household has the rest."

    /**
     * Shown beside FORGOT_PASSWORD_BODY, for the person who runs the server.
     */
    const val FORGOT_PASSWORD_OWNER =
        "If you run the server yourself, the recovery steps are at mediahub.example/server-settings, " +
            "under Password."

    /**
     * The one button on the recovery text.
     */
    const val FORGOT_PASSWORD_CLOSE = "Close"

    /**
     * One flow's credential form. The line is the Quick Connect off notice when there is
     * one, otherwise the copy's credentials instruction. The code-lane rung is drawn only
     * when [codeLaneOffered] and the copy has a code lane, in its phone wording when
     * [phone].
     */
    fun credentialForm(
        flow: SetupFlow,
        copy: WizardCopy,
        quickConnectEnabled: Boolean?,
        codeLaneOffered: Boolean,
        phone: Boolean,
    ): CredentialForm {
        // A copy with no code lane draws no code-lane rung, even when codeLaneOffered is true.
        val lane = copy.codeLane
        // The credentials instruction is used only when quickConnectOffNotice returns null.
        return CredentialForm(
            line = quickConnectOffNotice(flow, copy, quickConnectEnabled)
                ?: copy.credentialsInstruction,
            primary = SIGN_IN,
            primaryBusy = SIGNING_IN,
            codeLaneRung = if (codeLaneOffered) lane?.let { if (phone) it.buttonPhone else it.button } else null,
            forgotRung = FORGOT_PASSWORD,
        )
    }

    /**
     * The live-code screen around the [lane] instruction (its phone wording when
     * [phone]): the waiting words, the expiry line, and the way back to credentials.
     */
    fun codeScreen(
        lane: WizardCopy.CodeLane,
        phone: Boolean,
    ): CodeScreen = CodeScreen(
        line = if (phone) lane.instructionPhone else lane.instruction,
        preparing = PREPARING,
        waiting = WAITING,
        expired = "That code expired before it was approved.",
        credentialRung = lane.credentialLaneButton,
    )

    /**
     * What the credential form renders. [line] is the credentials instruction or the
     * Quick Connect off notice; a null rung is not drawn.
     */
    data class CredentialForm(
        val line: String,
        val primary: String,
        val primaryBusy: String,
        val codeLaneRung: String?,
        val forgotRung: String,
    ) {
        // Order is line, primary, code lane, forgot. A null code-lane rung is dropped, so the list
        // holds three or four entries.
        fun rendered(): List<String> = listOfNotNull(line, primary, codeLaneRung, forgotRung)
    }

    /** What the code screen renders: the instruction, the waiting words, the expiry line, the way back. */
    data class CodeScreen(
        val line: String,
        val preparing: String,
        val waiting: String,
        val expired: String,
        val credentialRung: String,
    ) {
        /**
         * Always five entries. Both waiting phrases are listed, though they belong to different
         * moments.
         */
        fun rendered(): List<String> = listOf(line, preparing, waiting, expired, credentialRung)
    }
}
