package com.calrolia.tv.trakt

/**
 * UI state for the Settings Trakt section: a [TraktLink] plus a [TraktConnect] state.
 */
data class TraktSettingsUi(
    val link: TraktLink,
    val connect: TraktConnect = TraktConnect.Idle,
)
