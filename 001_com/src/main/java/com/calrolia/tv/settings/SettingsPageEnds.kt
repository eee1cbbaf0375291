package com.calrolia.tv.settings

import androidx.compose.ui.focus.FocusRequester

/**
 * The focus ends of a settings page: [requester] is where focus goes when the page receives it, and
 * [up] is where Up leads from the top of the page, if anywhere.
 */
class SettingsPageEnds(
    val requester: FocusRequester,
    val up: FocusRequester?,
    /** Focus wraps this page offers a safe entry for, if any. */
    val safeEntryOf: SettingsFocusWraps? = null,
)
