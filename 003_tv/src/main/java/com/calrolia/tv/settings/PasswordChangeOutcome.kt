package com.calrolia.tv.settings

/** How attempting to change the password ended. */
enum class PasswordChangeOutcome { CHANGED, WRONG_CURRENT, EMPTY, THROTTLED, SESSION_ENDED, UNREACHABLE }
