package com.calrolia.tv.members

/** Issues the actual switch. */
internal fun interface ProfileSwitcher {
    /** Switches to the given member using the given secret. */
    suspend fun switchTo(
        row: HouseholdMemberRow,
        secret: String,
    ): MemberSwitchOutcome
}
