package com.calrolia.tv.remote

/** Signed-in account as the UI sees it. */
data class AccountState(
    val signedIn: Boolean = false,
    val email: String? = null,
    val entitled: Boolean = false,
)
