/*
 * User-facing text shown when a title fails to load, with a retry label.
 */
package com.calrolia.tv.detail

object DetailLoadCopy {
    const val FAILED = "This title did not load. Your server may be busy or out of reach for a moment."
    const val RETRY = "Try again"
}
