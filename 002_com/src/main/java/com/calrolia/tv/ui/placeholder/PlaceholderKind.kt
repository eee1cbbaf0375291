package com.calrolia.tv.ui.placeholder

/** Which placeholder arm a cover uses. */
enum class PlaceholderKind { KEY_ART, PERSONAL_SIMPLE, PERSONAL_PREVIEW }
