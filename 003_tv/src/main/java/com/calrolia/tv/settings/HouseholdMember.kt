package com.calrolia.tv.settings

data class HouseholdMember(
    val id: String,
    val name: String,
    /** Whether a password is set. */
    val hasPassword: Boolean,
    val isSelf: Boolean,
    val isAdministrator: Boolean,
    /** Whether they have a PIN; null when unknown. */
    val hasPin: Boolean? = null,
) {
    /**
     * isSelf wins, so the user's own row never reports password state.
     */
    val statusLine: String
        get() = if (isSelf) "That is you" else if (hasPassword) "Password set" else "No password"
}
