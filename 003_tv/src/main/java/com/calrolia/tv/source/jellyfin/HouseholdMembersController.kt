package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.settings.MemberActionOutcome

import org.jellyfin.sdk.api.client.exception.InvalidStatusException

/**
 * Turns a failed household-member request into an outcome: 401/403 is not permitted, any other
 * 4xx is a refusal, and everything else counts as unreachable.
 */
fun classifyMemberFailure(t: Throwable): MemberActionOutcome = when {
    t !is InvalidStatusException -> MemberActionOutcome.UNREACHABLE
    // Checked before the 4xx range, so 401 and 403 never count as refused.
    t.status == 403 || t.status == 401 -> MemberActionOutcome.NOT_PERMITTED
    t.status in 400..499 -> MemberActionOutcome.REFUSED
    else -> MemberActionOutcome.UNREACHABLE
}
