package com.calrolia.tv.members

// How a member-switch ended, in terms the screen can put into plain words.
enum class MemberSwitchOutcome {
    // The switch landed.
    DONE,

    // The secret was wrong.
    WRONG_SECRET,

    // Too many attempts recently; back off rather than retype.
    RATE_LIMITED,

    // Could not reach the server, or the server said something unreadable.
    UNREACHABLE,
}
