package com.calrolia.tv.members

/**
 * What came back from adding a profile: the [outcome] and, when there is one, the
 * [created] member row.
 */
data class ProfileAddResult(
    val outcome: ProfileAddOutcome,
    val created: HouseholdMemberRow? = null,
)
