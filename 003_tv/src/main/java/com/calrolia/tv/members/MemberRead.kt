package com.calrolia.tv.members

/** Result of reading a household's members: the members, or the outcome that refused them. */
data class MemberRead(val household: HouseholdMembers? = null, val refusal: MemberPinOutcome? = null)
