/*
 * Holds a reply's status, body and optional content type; UNREACHABLE uses status 0 and an empty
 * body.
 */
package com.calrolia.tv.library.admin

import com.calrolia.tv.server.RequestTooLarge

data class WireAnswer(
    val status: Int,
    val body: String,
    val contentType: String? = null,
) {
    val sentence: String? get() = RequestTooLarge.read(status, contentType, body)

    companion object {
        val UNREACHABLE = WireAnswer(status = 0, body = "")
    }
}
