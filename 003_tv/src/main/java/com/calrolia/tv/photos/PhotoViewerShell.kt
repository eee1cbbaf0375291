package com.calrolia.tv.photos

/**
 * Closed set of two values; exhaustive when branches over it need no else.
 */
internal enum class PhotoViewerShell { REMOTE, TOUCH }
