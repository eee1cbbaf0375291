package com.calrolia.tv.members

/** One cell in the who's-watching grid: a person, or the "add" tile. */
sealed interface ProfileRow {
    /**
     * @property current true for the profile of the device's current session.
     */
    data class Person(val member: HouseholdMemberRow, val current: Boolean) : ProfileRow {
        /**
         * These read through to [member] each time, so they always agree with the wrapped row
         * rather than a copy taken at construction.
         */
        val name: String get() = member.name
        val monogram: String get() = Members.monogram(member.name)
        val owner: Boolean get() = member.isAdministrator
        val secret: MemberSecret get() = member.secret
    }

    data object Add : ProfileRow
}
