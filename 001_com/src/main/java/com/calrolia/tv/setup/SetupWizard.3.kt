package com.calrolia.tv.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Composable helpers that create and remember the backend choice and auto-detect states.
@Composable
fun rememberBackendChoiceState(): BackendChoiceState = remember { BackendChoiceState() }

/**
 * Kept across recompositions; a new state is created after leaving composition.
 */
@Composable
fun rememberAutoDetectState(): AutoDetectState = remember { AutoDetectState() }

/**
 * The NAS setup branch's state, kept across recompositions like the states above.
 */
@Composable
fun rememberNasSetupState(): NasSetupState = remember { NasSetupState() }
