package com.calrolia.tv.setup

/**
 * A name that was left out during setup, together with the reason it was
 * left out.
 */
data class SetupSkip(
    val name: String,
    val why: String,
)
