package com.calrolia.tv.members

import java.util.Locale

/**
 * How a household member is shielded, parsed from its wire value:
 * `none`, `pin`, and anything else (including null) as `password`.
 */
enum class MemberSecret {
    NONE, PIN, PASSWORD;

    companion object {
        /**
         * Locale.ROOT keeps lowercasing locale-independent, and trimming lets " PIN " still map to
         * PIN.
         */
        fun fromWire(value: String?): MemberSecret = when (value?.trim()?.lowercase(Locale.ROOT)) {
            "none" -> NONE
            "pin"  -> PIN
            else   -> PASSWORD
        }
    }
}
