/*
 * Serializable error code and message pair, visible only within this module.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class ApiErrorBody(val code: String, val message: String)
