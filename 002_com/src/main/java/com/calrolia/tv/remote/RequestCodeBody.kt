/*
 * Holds the email address that kotlinx.serialization encodes as this body's only field.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class RequestCodeBody(
    val email: String,
)
