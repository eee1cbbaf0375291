package com.calrolia.tv.data

/**
 * A **license text**: an identifier, the title shown for it and its full body.
 */
data class LicenseText(val id: String, val title: String, val body: String)
