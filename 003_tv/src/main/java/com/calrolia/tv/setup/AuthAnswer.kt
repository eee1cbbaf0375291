/*
 * Sign-in outcomes as a closed set: success with a token, a refusal, or no contact at all.
 */
package com.calrolia.tv.setup

/**
 * The three answers sign-in can give.
 */
sealed interface AuthAnswer {
    /**
     * userId is nullable, so a successful answer may come without one.
     */
    data class Ok(val token: String, val userId: String?, val isAdministrator: Boolean) : AuthAnswer
    /**
     * Unlike Unreachable, a refusal also carries a numeric status beside its reason text.
     */
    data class Refused(val status: Int, val why: String) : AuthAnswer
    data class Unreachable(val why: String) : AuthAnswer
}
