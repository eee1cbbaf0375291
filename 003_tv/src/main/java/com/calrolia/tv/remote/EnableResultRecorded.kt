package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

/**
 * Recorded outcome of an enable attempt.
 *
 * @param status Status of the enable attempt.
 * @param lastEnableError Optional reason for a failed attempt.
 */
@Serializable
data class EnableResultRecorded(
    val status: String,
    val lastEnableError: String? = null,
)
