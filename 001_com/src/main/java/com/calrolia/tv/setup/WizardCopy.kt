/*
 * Builds the setup wizard's on-screen text for each backend kind. wizardCopyFor picks a base copy
 * by kind, then forProduct overlays Calrolia's strings when a Jellyfin server's product name is
 * recognised by ServerAutoDetect. The overlay copies the base and changes only the address
 * placeholder, the code-lane instructions, the credentials instruction and the blank-username
 * error. Null-safe copies keep an absent code lane or username field absent.
 */
package com.calrolia.tv.setup

import com.calrolia.tv.source.BackendKind

/**
 * Set as both instruction and instructionPhone, so TV and phone layouts show the same wording on a
 * Calrolia server.
 */
const val CALROLIA_CODE_INSTRUCTION =
    "On a device already signed in to Calrolia, open Settings, then Quick Connect, and approve this code."

const val CALROLIA_HOUSE_SIGN_IN =
    "Sign in with the name and password your server was set up with. " +
        "You pick your own profile afterwards."

/**
 * Replaces the Jellyfin offInstruction, which also tells a passwordless user to leave the password
 * blank; this text omits that hint.
 */
const val CALROLIA_CODE_OFF =
    "Quick Connect is off on this server, so sign in with the name and password your server was set " +
        "up with. You pick your own profile afterwards."

const val CALROLIA_CREDENTIALS =
    "Sign in with the name and password your server was set up with. " +
        "You pick your own profile afterwards."

/**
 * Applied only when the base copy has a usernameField, which Jellyfin's always has.
 */
const val CALROLIA_USERNAME_BLANK =
    "Enter your name on your Calrolia server."

/** The copy for [backendKind]. */
fun wizardCopyFor(backendKind: BackendKind, productName: String? = null): WizardCopy =
    wizardCopyForKind(backendKind).forProduct(productName, backendKind)

/** Swaps in Calrolia's copy when a Jellyfin server reports [productName] as Calrolia; otherwise returns this copy. */
fun WizardCopy.forProduct(productName: String?, backendKind: BackendKind): WizardCopy {
    // Emby and Plex copy come back unchanged whatever the product name, so a Plex server reporting
    // Calrolia still gets Plex copy.
    if (backendKind != BackendKind.JELLYFIN) return this
    // A Jellyfin server not recognised as Calrolia keeps the plain Jellyfin copy.
    if (!ServerAutoDetect.isCalroliaServer(productName)) return this
    // Fields not named keep Jellyfin's values: serverStepTitle, every code-lane button label and
    // secretLabel stay as they are. The placeholder port changes from 8096 to 8100.
    return copy(
        serverAddressPlaceholder = "192.168.1.20:8100",
        codeLane = codeLane?.copy(
            instruction = CALROLIA_CODE_INSTRUCTION,
            instructionPhone = CALROLIA_CODE_INSTRUCTION,
            offInstruction = CALROLIA_CODE_OFF,
        ),
        credentialsInstruction = CALROLIA_CREDENTIALS,
        usernameField = usernameField?.copy(blankError = CALROLIA_USERNAME_BLANK),
    )
}

/**
 * With no else branch, this when expression must cover every BackendKind, so adding a kind won't
 * compile until it gets its own copy here.
 */
private fun wizardCopyForKind(backendKind: BackendKind): WizardCopy = when (backendKind) {
    BackendKind.JELLYFIN -> WizardCopy(
        serverAddressPlaceholder = "192.168.1.20:8096",
        serverStepTitle = "Find your server",
        codeLane = WizardCopy.CodeLane(
            instruction = "Open Jellyfin on your phone or computer, go to Quick Connect, and enter this code.",
            instructionPhone = "In Jellyfin on another signed-in device, open Quick Connect and enter this code.",
            button = "Use Quick Connect instead",
            buttonPhone = "Approve on another device instead",
            credentialLaneButton = "Sign in with a username instead",
            offInstruction = "Quick Connect is off on this server, so enter your Jellyfin username and " +
                "password. (Leave the password blank for a passwordless user.)",
        ),
        credentialsInstruction =
            "Enter your Jellyfin username and password. (Leave the password blank for a passwordless user.)",
        usernameField = WizardCopy.UsernameField(
            label = "Username",
            blankError = "Enter your Jellyfin username.",
        ),
        secretLabel = "Password",
    )
    // A null codeLane means no code sign-in is offered for Emby.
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
    // Plex authenticates with a token rather than a username, so usernameField is null and the
    // secret field is labelled as an access token.
    BackendKind.PLEX -> WizardCopy(
        serverAddressPlaceholder = "192.168.1.20:32400",
        serverStepTitle = "Choose your server",
        codeLane = WizardCopy.CodeLane(
            instruction = "On your phone or computer, go to plex.tv/link and enter this code.",
            instructionPhone = "On another device, open plex.tv/link and enter this code.",
            button = "Link with a code instead",
            buttonPhone = "Link with a code instead",
            credentialLaneButton = "Connect to a server directly",
            offInstruction = "Code sign-in is not available, so connect to your server directly.",
        ),
        credentialsInstruction =
            "Paste your server's access token, or leave it blank if your " +
                "server already allows this network.",
        usernameField = null,
        secretLabel = "Access token",
    )
}
