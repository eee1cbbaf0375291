package com.calrolia.tv.library

/**
 * The screen's zones that d-pad focus moves between.
 */
internal enum class BrowseZone {
    Sidebar, Wall, Rail, Blade, Search, Keyboard, Play, Chip
}
