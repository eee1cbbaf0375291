package com.calrolia.tv.library

/** Which input Browse search uses: the text field or the on-screen keyboard. */
enum class BrowseSearchInput { Field, OnScreen }
