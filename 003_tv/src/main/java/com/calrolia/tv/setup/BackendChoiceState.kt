package com.calrolia.tv.setup

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.calrolia.tv.source.BackendKind

/**
 * The first screen's state: what the guardian has chosen.
 * `null` = not answered yet.
 */
class BackendChoiceState { var chosen by mutableStateOf<BackendKind?>(null) }
