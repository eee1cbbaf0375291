package com.calrolia.tv.members

// The result of a member switch: how it ended and, when the server handed one back, the session of
// the member now signed in.
data class MemberSwitchAnswer(
    val outcome: MemberSwitchOutcome,
    val session: MemberSwitchSession? = null,
)
