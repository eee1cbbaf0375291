package com.calrolia.tv.setup

/** One skipped folder, and why it was skipped. */
data class SkippedFolderView(val folder: String, val why: String)
