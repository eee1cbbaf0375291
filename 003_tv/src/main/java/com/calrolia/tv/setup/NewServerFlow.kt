package com.calrolia.tv.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** One [NewServerState] for the new-server flow, kept across recompositions. */
@Composable
fun rememberNewServerState(): NewServerState = remember { NewServerState() }
