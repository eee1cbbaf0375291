/*
 * Serializable holder for an optional error body; when the error key is absent, it decodes as null
 * through the default.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class ApiErrorEnvelope(val error: ApiErrorBody? = null)
