package com.calrolia.tv.setup

import com.calrolia.tv.source.BackendKind

/**
 * The steps a user actually walks, in order, for one backend.
 */
fun wizardStepsFor(backendKind: BackendKind): List<WizardStep> {
    // Only Jellyfin walks the away-from-home step.
    val all = WizardStep.entries.filter {
        it != WizardStep.AwayFromHome || backendKind == BackendKind.JELLYFIN
    }
    return when (backendKind) {
        // Jellyfin keeps the default order.
        BackendKind.JELLYFIN -> all
        // Plex signs in before the server is found.
        BackendKind.PLEX -> all.moveBefore(WizardStep.SignIn, WizardStep.FindServer)
        // Emby keeps the default order.
        BackendKind.EMBY -> all
    }
}

/**
 * Takes out step and puts it back just before [before]. If either is absent the list comes back
 * unchanged. Example: in [A, B, C], moving C before B gives [A, C, B].
 */
private fun List<WizardStep>.moveBefore(step: WizardStep, before: WizardStep): List<WizardStep> {
    if (step !in this || before !in this) return this
    val rest = filterNot { it == step }
    val at = rest.indexOf(before)
    return rest.subList(0, at) + step + rest.subList(at, rest.size)
}
