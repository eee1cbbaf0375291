package com.calrolia.tv.members

/**
 * One household member as the card draws it: who they are and how they are kept safe.
 *
 * @param hasPassword whether the member has a sign-in password at all.
 */
data class HouseholdMemberRow(
    val id: String,
    val name: String,
    val isAdministrator: Boolean = false,
    val hasPassword: Boolean = false,
    val hasPin: Boolean = false,
    /** How this member is kept safe. */
    val secret: MemberSecret = MemberSecret.PASSWORD,
    /** Where this member's portrait was found, or `null` when they have none. */
    val avatarUrl: String? = null,
    /** When this member last signed in, as the server wrote it, or `null` when that is not known. */
    val lastLoginUtc: String? = null,
)
