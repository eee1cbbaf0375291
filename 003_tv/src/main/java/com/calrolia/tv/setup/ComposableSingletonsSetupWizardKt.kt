package com.calrolia.tv.setup

import androidx.compose.runtime.Composable

// Step body shown while searching the local network.
internal val lookingOnNetworkBody: @Composable () -> Unit = {
    StepBody("Looking on your network... this usually takes a second.")
}

// Step body shown while checking how the server signs in.
internal val checkingSignInBody: @Composable () -> Unit = {
    StepBody("Checking how this server signs in...")
}
