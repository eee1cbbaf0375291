package com.calrolia.tv.ui.placeholder

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * User display preferences, kept as a singleton so non-Composable call sites can read them.
 *
 * Backed by observable state so readers in Compose recompose when it changes.
 */
internal object DisplayPrefs {
    /** Whether personal videos/photos show the server-extracted poster frame instead of a generated
     *  placeholder. Off by default. */
    var personalVideoPreviews: Boolean by mutableStateOf(false)
}
