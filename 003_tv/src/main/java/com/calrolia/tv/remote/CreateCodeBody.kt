/*
 * Serializable code-creation request body whose three fields are all optional and default to null.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class CreateCodeBody(
    val homeServerId: String? = null,
    val bindScopedToken: Boolean? = null,
    val purpose: String? = null,
)
