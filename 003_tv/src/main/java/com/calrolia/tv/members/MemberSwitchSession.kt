package com.calrolia.tv.members

// The session a successful switch hands back.
data class MemberSwitchSession(
    val accessToken: String,
    // The member now signed in.
    val userId: String,
    // Which server the session is for, when the server says.
    val serverId: String? = null,
)
