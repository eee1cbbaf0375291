package com.calrolia.tv.setup

import androidx.compose.runtime.Composable

/**
 * Cached composable lambdas for SetupWizard.kt: the two status bodies shown while a
 * server is being checked.
 */
internal object SetupWizardComposableSingletons {
    /**
     * Held as vals so each status body is one lambda instance reused across recompositions.
     */
    val checkingServerBody: @Composable () -> Unit = {
        StepBody("Signed in. Checking this server...")
    }

    val checkingSignInBody: @Composable () -> Unit = {
        StepBody("Checking how this server signs in...")
    }
}
