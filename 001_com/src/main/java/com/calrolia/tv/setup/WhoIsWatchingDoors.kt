package com.calrolia.tv.setup

import com.calrolia.tv.members.HouseholdMemberRow
import com.calrolia.tv.members.MemberRead
import com.calrolia.tv.members.MemberSwitchOutcome
import com.calrolia.tv.members.ProfileAddResult
import com.calrolia.tv.members.ProfileFlow
import com.calrolia.tv.members.ProfileNameInput

/**
 * The calls a "Who's watching" [ProfileFlow] needs. The signed-in member id is read fresh
 * through [signedInAs] each time the flow asks for it, so a flow never holds a stale id.
 */
class WhoIsWatchingDoors(
    val load: suspend () -> MemberRead,
    val switch: suspend (HouseholdMemberRow, String) -> MemberSwitchOutcome,
    val add: suspend (String) -> ProfileAddResult,
    val signedInAs: suspend () -> String?,
    val nameInput: ProfileNameInput,
) {
    /**
     * Each call builds a new flow. Its member-id lambda runs signedInAs and strips the result with
     * bareMemberId on every call. When nobody is signed in, it passes null.
     */
    fun newFlow(): ProfileFlow = ProfileFlow(
        load,
        switch,
        add,
        { signedInAs()?.let(::bareMemberId) },
    )
}
