package com.calrolia.tv.settings

/** One opt-in toggle. */
data class StoreWallOptIn(val id: String, val label: String, val on: Boolean)
