/*
 * Declares the two shell variants, REMOTE and TOUCH, as a closed enum.
 */
package com.calrolia.tv.photos

enum class PhotoViewerShell { REMOTE, TOUCH }
