package com.calrolia.tv.settings

import androidx.compose.foundation.ScrollState

/** Scroll the license text back by 320 pixels. */
internal suspend fun scrollBackward(scrollState: ScrollState) {
    // Clamped at zero, so from a value of 100 this lands on 0.
    scrollState.scrollTo(scrollState.value - 320)
}
