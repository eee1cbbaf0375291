@file:JvmName("AccountPasswordControllerKt")

package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.settings.PasswordChangeOutcome
import org.jellyfin.sdk.api.client.exception.InvalidStatusException

fun classifyPasswordChangeFailure(t: Throwable): PasswordChangeOutcome {
    // Only a typed SDK failure carries an HTTP status; anything else counts as unreachable.
    if (t !is InvalidStatusException) return PasswordChangeOutcome.UNREACHABLE
    // A 400 maps to the same EMPTY outcome as the local empty check; unlisted statuses fall back
    // to UNREACHABLE.
    return when (t.status) {
        403 -> PasswordChangeOutcome.WRONG_CURRENT
        400 -> PasswordChangeOutcome.EMPTY
        429 -> PasswordChangeOutcome.THROTTLED
        401 -> PasswordChangeOutcome.SESSION_ENDED
        else -> PasswordChangeOutcome.UNREACHABLE
    }
}
