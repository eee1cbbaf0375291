package com.calrolia.tv.library.admin

/**
 * offers() only builds these when from and to both parse as versions.
 */
data class UpdateOffer(
    val what: UpdatePart,
    val from: String?,
    val to: String,
    // SERVER and COMPANION: the image line to put in compose. HUB: the installer's download name.
    val composeLine: String? = null,
    val downloadName: String? = null,
)
