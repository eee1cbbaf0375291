/*
 * Serializable outcome holding an ok flag and an error code that defaults to null when missing.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class EnableResultBody(
    val ok: Boolean,
    val errorCode: String? = null
)
