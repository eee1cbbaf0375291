package com.calrolia.tv.setup

/**
 * The words on the setup screens for one chosen backend.
 */
data class WizardCopy(
    val serverAddressPlaceholder: String,
    /** The server step's own heading. */
    val serverStepTitle: String,
    val codeLane: CodeLane?,
    val credentialsInstruction: String,
    /** Null when the backend signs in with no account name. */
    val usernameField: UsernameField?,
    /** What the secret field is called. */
    val secretLabel: String,
) {
    /**
     * WizardCopy holds this as nullable, so a backend may have no code lane at all.
     */
    data class CodeLane(
        val instruction: String,
        val instructionPhone: String,
        val button: String,
        val buttonPhone: String,
        val credentialLaneButton: String,
        val offInstruction: String,
    )

    /**
     * Present only for backends that take an account name.
     */
    data class UsernameField(val label: String, val blankError: String)
}
