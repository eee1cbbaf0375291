package com.calrolia.tv.photos

/** What the photo viewer is showing. */
enum class PhotoViewerMode { PHOTO, INDEX }
