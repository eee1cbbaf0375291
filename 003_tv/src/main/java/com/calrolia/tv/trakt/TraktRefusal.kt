package com.calrolia.tv.trakt

/** Why Trakt refused a write for this account, from the HTTP status it answered with. */
enum class TraktRefusal(val status: Int) {
    /** 420: the account has reached one of its limits. */
    ACCOUNT_LIMIT(420),

    /** 423: the account is locked. */
    LOCKED(423),

    /** 426: the call needs a paid (VIP) account. */
    VIP_ONLY(426),
    ;

    companion object {
        /** The refusal that [status] stands for, or null when it is no refusal. */
        fun of(status: Int): TraktRefusal? = entries.firstOrNull { it.status == status }
    }
}
