/*
 * Declares two zones, Seek and Controls, in that order (ordinals 0 and 1).
 */
package com.calrolia.tv.player

enum class Zone { Seek, Controls }
