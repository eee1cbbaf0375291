package com.calrolia.tv.claim

//
// `claim_card.line`. The state's reason, trimmed and with its first letter
// capitalised.
//
// Null when there are no words, so the caller can print a fallback.
//
object ClaimCard {
    /**
     * Example: "  at work " gives "At work"; whitespace alone gives null.
     */
    fun line(state: ClaimState?): String? =
        state?.why?.trim()?.takeIf { it.isNotEmpty() }?.replaceFirstChar { it.uppercaseChar() }
}
