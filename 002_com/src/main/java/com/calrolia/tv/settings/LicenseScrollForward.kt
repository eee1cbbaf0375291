package com.calrolia.tv.settings

import androidx.compose.foundation.ScrollState

/** Scroll the license text forward by 320 pixels. */
internal suspend fun scrollForward(scrollState: ScrollState) {
    // scrollTo clamps to 0..maxValue, so with value 1000 and max 1200 this lands on 1200.
    scrollState.scrollTo(scrollState.value + 320)
}
