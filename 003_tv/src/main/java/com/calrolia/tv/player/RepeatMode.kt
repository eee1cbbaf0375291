package com.calrolia.tv.player

/**
 * Per-session repeat mode for what is playing.
 *
 * OFF - no repeat. ALL - repeat the whole queue. ONE - repeat the current item.
 */
enum class RepeatMode { OFF, ALL, ONE }
