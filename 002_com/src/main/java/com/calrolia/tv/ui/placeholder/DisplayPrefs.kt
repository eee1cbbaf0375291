package com.calrolia.tv.ui.placeholder

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Display preferences held in observable state for the running app.
 */
object DisplayPrefs {

    /**
     * Whether personal items show real server previews instead of the simple generated placeholder.
     */
    var personalVideoPreviews: Boolean by mutableStateOf(false)
}
