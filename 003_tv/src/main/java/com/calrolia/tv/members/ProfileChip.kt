package com.calrolia.tv.members

/**
 * The profile chip shown in the top bar: the signed-in member's [name] and its
 * [monogram] avatar.
 */
data class ProfileChip(
    val name: String,
    val monogram: String,
)
