package com.calrolia.tv.comics.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

// Detach the reader commands when the screen leaves composition.
@Composable
fun CommandsDisposable(commands: ReaderCommands?) {
    // Null commands dispose to a no-op, and new commands detach the previous ones.
    DisposableEffect(commands) { onDispose(commands?.let { it::detach } ?: {}) }
}
