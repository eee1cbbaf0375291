package com.calrolia.tv.player

import com.calrolia.tv.data.AudioPlaybackRepository
import com.calrolia.tv.data.PlaybackRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class AudioFlow(
    private val engine: AudioEngine,
    audio: AudioPlaybackRepository,
    private val playback: PlaybackRepository,
    private val scope: CoroutineScope,
    private val progressIntervalMs: Long = PROGRESS_INTERVAL_MS,
    private val session: MediaSessionGateway = MediaSessionGateway.None,
    private val reportTimeoutMs: Long = REPORT_TIMEOUT_MS,
) {
    val controller = AudioPlayerController(engine, audio, scope)

    /**
     * One slot of buffer lets tryEmit succeed without suspending. With no subscriber the signal is
     * simply lost, since nothing is replayed.
     */
    private val _finished = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val finished: SharedFlow<Unit> = _finished.asSharedFlow()

    private val reporter = AudioProgressReporter()

    /**
     * Report decisions are taken one at a time, strictly in arrival order,
     * on the single unbounded queue below.
     */
    private sealed interface ReportRequest {
        object TargetChanged : ReportRequest
        data class Observe(val positionMs: Long) : ReportRequest
        data class Tick(val positionMs: Long, val paused: Boolean) : ReportRequest
        object Stopped : ReportRequest
    }

    /**
     * Unbounded, so trySend from the collectors below never suspends and never drops a request
     * while the channel is open.
     */
    private val reportRequests = Channel<ReportRequest>(Channel.UNLIMITED)

    /** Conflated wake-ups for reconciling the media session. */
    private val sessionRequests = Channel<Unit>(Channel.CONFLATED)
    /**
     * Read and written only inside the session loop.
     */
    private var sessionPublished = false

    val state: StateFlow<AudioPlayerState> get() = controller.state
    val positionMs: StateFlow<Long> get() = controller.positionMs
    val playbackState: StateFlow<AudioPlaybackState> get() = controller.playbackState

    init {
        scope.launch {
            for (request in reportRequests) {
                for (report in decide(request)) {
                    // Bound each report so a stalled server cannot hold up the
                    // decisions queued behind it.
                    runCatching { withTimeout(reportTimeoutMs) { send(report) } }
                        .exceptionOrNull()
                        ?.let { e ->
                            // A report that cannot arrive is logged and dropped.
                            if (e is TimeoutCancellationException || e !is CancellationException) {
                                // TimeoutCancellationException is itself a CancellationException,
                                // so it is named explicitly. Any other cancellation comes from the
                                // scope and is not logged, while every other failure is, and the
                                // loop moves on to the next report.
                                println("calrolia music report dropped (${report::class.simpleName}): $e")
                            }
                        }
                }
            }
        }

        scope.launch {
            for (request in sessionRequests) {
                val wanted = !controller.state.value.isEmpty
                // Prefer the platform's own record of the session; fall back to
                // what was last published when it cannot tell.
                val held = session.isActive() ?: sessionPublished
                if (held == wanted) {
                    // Remember what is actually true, not what we last meant.
                    sessionPublished = held
                    continue
                }
                // Recorded before the call, and runCatching swallows failures, so a failed
                // activate or deactivate still counts as published. The next wake-up then trusts
                // isActive() whenever it can answer.
                sessionPublished = wanted
                runCatching { if (wanted) session.activate() else session.deactivate() }
            }
        }

        scope.launch {
            // Every new target is reported and the media session re-checked.
            controller.revision.collect {
                reportRequests.trySend(ReportRequest.TargetChanged)
                syncSession()
            }
        }
        scope.launch {
            controller.positionMs.collect { reportRequests.trySend(ReportRequest.Observe(it)) }
        }
        scope.launch {
            while (true) {
                delay(progressIntervalMs)
                // Sent every interval in any state, and anything other than PLAYING counts as
                // paused. With the default 10_000 ms, that is one Tick every 10 s.
                reportRequests.trySend(
                    ReportRequest.Tick(
                        controller.positionMs.value,
                        controller.playbackState.value != AudioPlaybackState.PLAYING,
                    ),
                )
            }
        }
        scope.launch {
            engine.endOfQueue.collect {
                // With no queue loaded, an end-of-queue signal is ignored.
                if (controller.state.value.isEmpty) return@collect
                // A queue being handed over is not a finished one.
                if (controller.handingOverAQueue) return@collect
                // Only a player that really ended closes out the queue.
                val player = engine.playbackState.value
                if (player != AudioPlaybackState.ENDED) return@collect
                // The end position goes first: the position collector may not have passed it on yet.
                reportRequests.trySend(ReportRequest.Observe(positionMs.value))
                // Queued before clear(), so any TargetChanged that clear() causes is decided after
                // this Stopped.
                reportRequests.trySend(ReportRequest.Stopped)
                controller.clear()
                _finished.tryEmit(Unit)
            }
        }
    }

    fun setVolumeNormalization(enabled: Boolean) {
        engine.setVolumeNormalization(enabled)
    }

    fun togglePlayPause() {
        if (playbackState.value == AudioPlaybackState.PLAYING) controller.pause()
        else controller.resume()
    }

    fun stop() {
        // Stopped goes on the queue before clear(), for the same ordering as at end of queue.
        reportRequests.trySend(ReportRequest.Stopped)
        controller.clear()
        syncSession()
    }

    fun release() {
        stop()
        engine.release()
    }

    /**
     * Asks the session loop to reconcile the media session with whether a
     * queue is currently loaded.
     */
    private fun syncSession() {
        sessionRequests.trySend(Unit)
    }

    /** Re-checks the media session against the current queue. */
    fun resyncSession() = syncSession()

    /**
     * Observe only feeds the reporter and never produces a report itself.
     */
    private fun decide(request: ReportRequest): List<AudioReport> = when (request) {
        is ReportRequest.TargetChanged -> reporter.onTarget(controller.currentTarget)
        is ReportRequest.Observe -> { reporter.observe(request.positionMs); emptyList() }
        is ReportRequest.Tick -> listOfNotNull(reporter.onTick(request.positionMs, request.paused))
        is ReportRequest.Stopped -> listOfNotNull(reporter.onStopped())
    }

    private suspend fun send(report: AudioReport) = when (report) {
        is AudioReport.Start -> playback.reportStart(report.target, report.positionMs)
        is AudioReport.Progress -> playback.reportProgress(report.target, report.positionMs, report.paused)
        is AudioReport.Stopped -> playback.reportStopped(report.target, report.positionMs)
    }

    companion object {
        const val PROGRESS_INTERVAL_MS = 10_000L

        /**
         * A report may stall for up to 45 s. About four ticks then queue behind it and are decided
         * in order afterwards.
         */
        const val REPORT_TIMEOUT_MS = 45_000L
    }
}
