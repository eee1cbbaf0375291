@file:JvmName("MemberSwitchControllerKt")

package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.members.MemberSwitchOutcome
import org.jellyfin.sdk.api.client.exception.InvalidStatusException

/**
 * Maps a failed member switch: 429 = rate-limited, 401/403 and the rest of
 * the 400 family = wrong secret, anything else = unreachable.
 */
internal fun classifySwitchFailure(t: Throwable): MemberSwitchOutcome = when {
    t is InvalidStatusException &&
        (t.status == 401 || t.status == 403) -> MemberSwitchOutcome.WRONG_SECRET
    // Past this branch `t` is an InvalidStatusException, so the later branches can read its
    // status.
    t !is InvalidStatusException ->
        MemberSwitchOutcome.UNREACHABLE
    // 429 is tested before the 400..499 range, which would otherwise count it as WRONG_SECRET.
    t.status == 429 -> MemberSwitchOutcome.RATE_LIMITED
    // For example, 404 gives WRONG_SECRET and 500 gives UNREACHABLE.
    t.status in 400..499 -> MemberSwitchOutcome.WRONG_SECRET
    else -> MemberSwitchOutcome.UNREACHABLE
}
