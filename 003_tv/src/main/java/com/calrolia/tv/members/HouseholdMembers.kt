package com.calrolia.tv.members

/**
 * The household's members, ready to draw.
 *
 * @param homeNetwork whether the caller is on the home network.
 * @param canAddProfile whether this client may make a new profile.
 */
data class HouseholdMembers(
    val members: List<HouseholdMemberRow>,
    val homeNetwork: Boolean = false,
    val canAddProfile: Boolean = false,
)
