package com.calrolia.tv.settings

/**
 * One row of the settings root: either it opens its [SettingsPage], or the page is
 * owner-only and the current account is a member.
 */
sealed interface SettingsRootRow {
    /**
     * Both variants carry the page, so callers can read it without matching.
     */
    val page: SettingsPage

    data class Open(override val page: SettingsPage) : SettingsRootRow

    data class OwnerOnlyForMember(override val page: SettingsPage) : SettingsRootRow
}
