package com.calrolia.tv.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Held across recompositions for the flow's whole life. */
@Composable
fun rememberNewServerState(): NewServerState = remember { NewServerState() }
