/*
 * Declares a closed set of two platform values, ANDROID and DESKTOP, with no behaviour attached.
 */
package com.calrolia.tv.source.emby

enum class EmbyPlatform { ANDROID, DESKTOP }
