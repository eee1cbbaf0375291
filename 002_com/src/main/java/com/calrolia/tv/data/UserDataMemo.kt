package com.calrolia.tv.data

/** A memo for one item. Either field may be unknown (null) — [UserDataMemos.remember] only sets
 *  what the caller knows, so a resume write never invents an "unwatched" flip. */
data class UserDataMemo(val positionMs: Long? = null, val played: Boolean? = null)
