/*
 * Builds the setup wizard's text for a backend in two stages. First, wizardCopyForKind makes the
 * base WizardCopy for Jellyfin, Plex or Emby. Then forProduct lays Calrolia wording over it when a
 * Jellyfin server's product name is recognised by ServerAutoDetect. The constants hold the
 * Calrolia strings used by that overlay. Through wizardCopyFor, the overlay only ever starts from
 * the Jellyfin base copy, because both stages get the same backend kind.
 */
package com.calrolia.tv.setup

import com.calrolia.tv.source.BackendKind

/**
 * Per-backend wording for the setup wizard. A Jellyfin server that identifies itself as a
 * Calrolia server gets its own wording on top of the Jellyfin copy.
 */
fun wizardCopyFor(backendKind: BackendKind, productName: String? = null): WizardCopy =
    wizardCopyForKind(backendKind).forProduct(productName, backendKind)

/**
 * Replaces the Jellyfin wording with Calrolia wording when [productName] names a Calrolia server.
 * Other backends and other Jellyfin servers keep the copy unchanged.
 */
internal fun WizardCopy.forProduct(productName: String?, backendKind: BackendKind): WizardCopy {
    // Checking the backend first means a Plex or Emby copy is returned untouched, whatever
    // productName says.
    if (backendKind != BackendKind.JELLYFIN) return this
    // A Jellyfin server whose product name is not recognised as Calrolia keeps the plain Jellyfin
    // copy.
    if (!ServerAutoDetect.isCalroliaServer(productName)) return this
    // The data class copy keeps the title, buttons and secret label from the Jellyfin copy.
    // usernameField and codeLane change through ?.copy, so a copy that has either one null keeps
    // it null. The placeholder's port changes from 8096 to 8100.
    return copy(
        serverAddressPlaceholder = "192.168.1.20:8100",
        credentialsInstruction = CALROLIA_CREDENTIALS,
        usernameField = usernameField?.copy(blankError = CALROLIA_USERNAME_BLANK),
        codeLane = codeLane?.copy(
            instruction = CALROLIA_CODE_INSTRUCTION,
            instructionPhone = CALROLIA_CODE_INSTRUCTION,
            offInstruction = CALROLIA_CODE_OFF,
        ),
    )
}

/**
 * Unlike the Jellyfin wording, the Calrolia wording gives no blank-password option.
 */
const val CALROLIA_CREDENTIALS =
    "Enter the name and password you use on your Calrolia server. A password is required."

/**
 * Only the blank-username error changes; the field's label stays as it was.
 */
const val CALROLIA_USERNAME_BLANK = "Enter your name on your Calrolia server."

/**
 * Shown when Quick Connect is off. Like CALROLIA_CREDENTIALS, it leaves out Jellyfin's hint about
 * passwordless users.
 */
const val CALROLIA_CODE_OFF =
    "Quick Connect is off on this server, so enter the name and password you use " +
        "on your Calrolia server. A password is required."

/**
 * Used for both instruction and instructionPhone, so both variants show the same sentence.
 */
const val CALROLIA_CODE_INSTRUCTION =
    "On another device that is already signed in to your Calrolia server, open Quick " +
        "Connect and enter this code."

/**
 * The when has no else branch, so every BackendKind must be handled here for this to compile.
 */
private fun wizardCopyForKind(backendKind: BackendKind): WizardCopy = when (backendKind) {
    BackendKind.JELLYFIN -> WizardCopy(
        serverAddressPlaceholder = "192.168.1.20:8096",
        serverStepTitle = "Find your server",
        codeLane = WizardCopy.CodeLane(
            instruction = "Open Jellyfin on your phone or computer, go to Quick Connect, " +
                "and enter this code.",
            instructionPhone = "In Jellyfin on another signed-in device, open Quick Connect " +
                "and enter this code.",
            button = "Use Quick Connect instead",
            buttonPhone = "Approve on another device instead",
            credentialLaneButton = "Sign in with a username instead",
            offInstruction = "Quick Connect is off on this server, so enter your " +
                "Jellyfin username and password. (Leave the password blank for a passwordless user.)",
        ),
        credentialsInstruction = "Enter your Jellyfin username and password. (Leave the password " +
            "blank for a passwordless user.)",
        usernameField = WizardCopy.UsernameField(
            label = "Username",
            blankError = "Enter your Jellyfin username.",
        ),
        secretLabel = "Password",
    )
    // For Plex, the code lane points to plex.tv/link. The credential step asks for an access token
    // that may be left blank.
    BackendKind.PLEX -> WizardCopy(
        serverAddressPlaceholder = "192.168.1.20:32400",
        serverStepTitle = "Choose your server",
        codeLane = WizardCopy.CodeLane(
            instruction = "On your phone or computer, go to plex.tv/link and enter this code.",
            instructionPhone = "On another device, open plex.tv/link and enter this code.",
            button = "Link with a code instead",
            buttonPhone = "Link with a code instead",
            credentialLaneButton = "Connect to a server directly",
            offInstruction = "Code sign-in is not available, so connect to your " +
                "server directly.",
        ),
        credentialsInstruction = "Paste your server's access token, or leave it blank if your " +
            "server already allows this network.",
        // Plex asks for an access token only, so there is no username field.
        usernameField = null,
        secretLabel = "Access token",
    )
    // Emby gets codeLane = null, so it offers no code sign-in lane, only a username and password.
    BackendKind.EMBY -> WizardCopy(
        serverAddressPlaceholder = "192.168.1.20:8096",
        serverStepTitle = "Find your server",
        codeLane = null,
        credentialsInstruction = "Enter your username and password for this server.",
        usernameField = WizardCopy.UsernameField(
            label = "Username",
            blankError = "Enter your username.",
        ),
        secretLabel = "Password",
    )
}
