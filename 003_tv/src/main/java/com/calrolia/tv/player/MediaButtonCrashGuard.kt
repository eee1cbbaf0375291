package com.calrolia.tv.player

/**
 * Guard for a crash inside media3's media-session bookkeeping:
 * `IllegalArgumentException("packageName should be nonempty")` thrown from
 * `MediaSessionManager.RemoteUserInfo.<init>` while handling a media button
 * in `MediaSessionLegacyStub.onMediaButtonEvent`.
 *
 * The match is narrow so that an unrelated `IllegalArgumentException` is never
 * swallowed: it verifies the exception type and message, that
 * `RemoteUserInfo.<init>` is the top frame, and that
 * `MediaSessionLegacyStub.onMediaButtonEvent` is present in the trace.
 */
object MediaButtonCrashGuard {

    /** The message of the known throw. */
    const val EMPTY_PACKAGE_MESSAGE = "packageName should be nonempty"

    /** Expected top frame class of the known throw. */
    const val REMOTE_USER_INFO_CLASS =
        "androidx.media3.session.legacy.MediaSessionManager\$RemoteUserInfo"

    /** Frame that must appear somewhere in the trace of the known throw. */
    const val LEGACY_STUB_CLASS = "androidx.media3.session.MediaSessionLegacyStub"
    const val LEGACY_STUB_METHOD = "onMediaButtonEvent"

    /**
     * True only for the exact known crash shape described in this file's class
     * doc.
     */
    fun matches(t: Throwable): Boolean {
        // The message must match exactly. A null or different message is rejected before the stack
        // is read.
        if (t !is IllegalArgumentException || t.message != EMPTY_PACKAGE_MESSAGE) return false
        val trace = t.stackTrace
        val topIsRemoteUserInfo =
            trace.firstOrNull()?.let {
                it.className == REMOTE_USER_INFO_CLASS && it.methodName == "<init>"
            } ?: false
        return topIsRemoteUserInfo && trace.any {
            it.className == LEGACY_STUB_CLASS && it.methodName == LEGACY_STUB_METHOD
        }
    }

    /**
     * Runs [pump]. If it throws the known shape, [report] records it (a failure
     * inside [report] is ignored) and [pump] is run again. Any other throw goes
     * to [onOther] and ends the loop.
     */
    inline fun protect(pump: () -> Unit, report: (Throwable) -> Unit, onOther: (Throwable) -> Unit) {
        // Each matching throw re-runs pump. The loop ends only when pump returns normally or a
        // non-matching throw reaches onOther.
        while (true) {
            try {
                pump()
                return
            } catch (t: Throwable) {
                if (!matches(t)) {
                    onOther(t)
                    return
                }
                // runCatching keeps a throw from report inside the loop, so it neither escapes nor
                // stops the retry.
                runCatching { report(t) }
            }
        }
    }
}
