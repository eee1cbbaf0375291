package com.calrolia.tv.remote

/**
 * How this device's account session began: by the emailed-code sign-in or by redeeming a pairing
 * code. [wire] is the value [AccountStore] keeps.
 */
enum class SessionOrigin(val wire: String) {
    SIGN_IN("sign_in"),
    PAIRING("pairing");

    companion object {
        /** The origin stored as [raw]; null when nothing, or an unknown value, was stored. */
        fun fromWire(raw: String?): SessionOrigin? = entries.firstOrNull { it.wire == raw }
    }
}
