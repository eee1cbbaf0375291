package com.calrolia.tv.data

/** A memo of an item's user data. */
data class UserDataMemo(
    val positionMs: Long? = null,
    val played: Boolean? = null,
    val atMs: Long = 0L,
)
