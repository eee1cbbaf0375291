/*
 * Exception type holding a status code, an optional content type and server text, which defaults
 * to empty, beside its message.
 */
package com.calrolia.tv.source.emby

class EmbyServerException(
    val status: Int,
    val contentType: String?,
    message: String,
    val serverText: String = "",
) : IllegalStateException(message)
