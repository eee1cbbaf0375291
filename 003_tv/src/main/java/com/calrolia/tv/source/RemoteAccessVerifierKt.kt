@file:JvmName("RemoteAccessVerifierKt")

package com.calrolia.tv.source

/**
 * The user-facing message for a pairing whose server could not be reached, leading with the recovery step.
 */
const val PAIRING_UNREACHABLE_MESSAGE =
    "Paired with your Calrolia account, but Calrolia couldn't reach your server with that code. " +
        "On the computer that runs your server, make sure \"Watch from anywhere\" is on, then " +
        "create a new pairing code and try again."

/**
 * The user-facing message for a pairing code that names a kind of server this build cannot use.
 */
const val PAIRING_UNKNOWN_SERVER_MESSAGE =
    "This code is for a kind of server this version of Calrolia can't use yet. " +
        "Update Calrolia on this device, then try the code again."

/**
 * A `host` value as a Funnel base URL without a trailing slash, defaulting the scheme to https; a host that already
 * carries an http or https scheme keeps it.
 */
fun funnelBaseUrl(host: String): String =
    if (host.startsWith("http://") || host.startsWith("https://")) host.trimEnd('/') else "https://${host.trimEnd('/')}"
