package com.calrolia.tv.migrate

/**
 * The handshake a [ImportConnector] opens the code lane with: the [code] shown to the viewer,
 * and the [secret] used to check for approval.
 */
public data class ImportCodeHandshake(
    val code: String,
    val secret: String,
)
