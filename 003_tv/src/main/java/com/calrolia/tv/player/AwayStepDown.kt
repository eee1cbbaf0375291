package com.calrolia.tv.player

import com.calrolia.tv.data.AwayStep
import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.data.PlayheadStallDetector
import com.calrolia.tv.data.StarvationRule
import com.calrolia.tv.data.Transport
import com.calrolia.tv.data.TransportClassifier

/**
 * The away-from-home step-down of one loaded stream, [target]: the playhead samples go through
 * [PlayheadStallDetector], each stall to the [StarvationRule] at the stream's cap, and a decision
 * re-resolves the item at the lower rung and reopens it where it stood ([stepDown]).
 *
 * Only a remote stream with a cap can step: [forRemote] gives none otherwise.
 */
class AwayStepDown private constructor(
    val target: PlaybackTarget,
    stallMs: Long,
) {
    private val detector = PlayheadStallDetector(stallMs)
    private val rule = StarvationRule(
        capBps = target.capBps,
        deliveryCounts = false,
        directPlaySourceBps = target.sourceBitrateBps.takeIf { !target.isTranscode },
    )

    /** One playhead sample; the rule's decision when this sample completes a second stall in its window. */
    fun sample(nowMs: Long, positionMs: Long, wantsToPlay: Boolean): StarvationRule.StepDown? =
        if (detector.sample(nowMs, positionMs, wantsToPlay)) rule.onStall(nowMs) else null

    /** A seek: the freeze that follows it is the seek's own, not the link's. */
    fun onSeek(nowMs: Long) {
        detector.onSeek(nowMs)
        rule.onSeek(nowMs)
    }

    /**
     * Re-resolves the item at [step]'s rung and reopens [engine] on it at [positionMs]; the
     * step is recorded in the link memory when Auto chose the cap. Returns the new stream, or null
     * when the server's answer carries no lower bitrate than this one: the engine keeps playing
     * this stream and the rule may decide again after its quiet period.
     */
    suspend fun stepDown(
        repo: PlaybackRepository,
        classifier: TransportClassifier,
        engine: VideoEngine,
        step: StarvationRule.StepDown,
        positionMs: Long,
        nowMs: Long,
    ): PlaybackTarget? {
        // A subtitle burned into this stream is burned into the lower one too.
        val lower = repo.resolve(target.itemId, positionMs, classifier.midFilmCap(step.toCapBps, target.capBps), target.burnedInSubtitleIndex)
        val before = AwayStep.carriedBps(target.isTranscode, target.capBps, target.sourceBitrateBps)
        val after = lower?.let { AwayStep.carriedBps(it.isTranscode, it.capBps, it.sourceBitrateBps) }
        if (lower == null || !AwayStep.reallyLower(before, after)) {
            rule.rearm(nowMs)
            return null
        }
        classifier.recordStepDown(step.toCapBps, target.awayOrigin)
        engine.open(lower.streamUrl, lower.authHeaders, lower.startPositionMs, lower.runtimeMs)
        return lower
    }

    companion object {
        /** The step-down of [target] when [classifier] says the device is away and the stream has a cap; else null. */
        fun forRemote(
            target: PlaybackTarget,
            classifier: TransportClassifier?,
            stallMs: Long = PlayheadStallDetector.DEFAULT_STALL_MS,
        ): AwayStepDown? =
            if (classifier?.classify() == Transport.REMOTE && target.capBps != null) AwayStepDown(target, stallMs) else null
    }
}
