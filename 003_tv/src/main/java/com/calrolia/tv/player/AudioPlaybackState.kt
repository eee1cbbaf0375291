/*
 * Five lifecycle phases an audio player can be in, from idle to ended.
 */
package com.calrolia.tv.player

enum class AudioPlaybackState { IDLE, BUFFERING, PLAYING, PAUSED, ENDED }
