/*
 * Kotlinx-serializable payload holding one email string, visible only inside this file.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
private data class RequestCodeBody(val email: String)
