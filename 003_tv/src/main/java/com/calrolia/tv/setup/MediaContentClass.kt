package com.calrolia.tv.setup

/** What the contents of a folder make it. */
enum class MediaContentClass {
    VIDEO,
    AUDIO,
    BOOKS,
    PHOTOS,
    /**
     * LibraryTyping.typeFor throws on NONE, so plan refuses such folders before asking.
     */
    NONE,    // no media seen; such a folder gets no library
}
