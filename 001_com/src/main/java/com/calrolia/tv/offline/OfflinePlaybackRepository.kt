package com.calrolia.tv.offline

import com.calrolia.tv.data.NextUpInfo
import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.model.Chapter
import java.util.concurrent.CancellationException

/**
 * A [PlaybackRepository] decorator that routes a title to its on-device copy when one is
 * fully downloaded, and otherwise defers to the network-backed [online] repository.
 *
 * Routing is decided at [resolve]: a completed download yields a [PlaybackTarget] whose
 * `streamUrl` is a `file:` URI. For a local target the progress reports are recorded in
 * the [DownloadManager] instead of being sent to the network.
 *
 * [nextUp] and [chapters] are best-effort calls to [online]; a failure degrades to "none"
 * rather than erroring the UI.
 */
class OfflinePlaybackRepository(
    private val downloads: DownloadManager,
    private val online: PlaybackRepository,
    private val nowMs: () -> Long,
) : PlaybackRepository {

    override suspend fun resolve(
        itemId: String,
        startPositionMs: Long,
        bitrateCapBps: Long?,
        subtitleStreamIndex: Int?,
    ): PlaybackTarget? {
        // A local copy is only used when no specific subtitle stream is requested.
        if (subtitleStreamIndex == null) {
            downloads.completedFile(itemId)?.let { file ->
                val entry = downloads.entry(itemId)
                // -1 asks for the stored resume position.
                val resume = if (startPositionMs == -1L) {
                    downloads.resumePositionMs(itemId)
                } else {
                    // An explicit negative position, such as -500, starts at 0.
                    startPositionMs.coerceAtLeast(0L)
                }
                return PlaybackTarget(
                    itemId = itemId,
                    streamUrl = file.toURI().toString(),
                    playSessionId = "",
                    isTranscode = false,
                    startPositionMs = resume,
                    runtimeMs = entry?.runtimeMs ?: 0L,
                    subtitles = downloads.localSubtitles(itemId),
                )
            }
        }
        // Negative positions, including the -1 stored-resume request, reach the online repository
        // as 0.
        return online.resolve(itemId, startPositionMs.coerceAtLeast(0L), bitrateCapBps, subtitleStreamIndex)
    }

    override suspend fun nextUp(itemId: String): NextUpInfo = try {
        online.nextUp(itemId)
    } catch (ce: CancellationException) {
        throw ce
    } catch (_: Throwable) {
        NextUpInfo.NONE
    }

    override suspend fun chapters(itemId: String): List<Chapter> = try {
        online.chapters(itemId)
    } catch (ce: CancellationException) {
        throw ce
    } catch (_: Throwable) {
        emptyList()
    }

    override suspend fun reportStart(target: PlaybackTarget, positionMs: Long) {
        // A local start is not recorded anywhere.
        if (isLocal(target)) return
        online.reportStart(target, positionMs)
    }

    override suspend fun reportProgress(target: PlaybackTarget, positionMs: Long, paused: Boolean) {
        if (isLocal(target)) {
            // The paused flag is not used for local progress; nowMs supplies the record's
            // timestamp.
            downloads.recordProgress(target.itemId, positionMs, target.runtimeMs, nowMs())
        } else {
            online.reportProgress(target, positionMs, paused)
        }
    }

    override suspend fun reportStopped(target: PlaybackTarget, positionMs: Long) {
        if (isLocal(target)) {
            // Final local reconcile: record the stop position in the download manager.
            downloads.recordProgress(target.itemId, positionMs, target.runtimeMs, nowMs())
        } else {
            online.reportStopped(target, positionMs)
        }
    }

    companion object {
        /**
         * Report routing depends on this matching the file: URI built in resolve; the scheme check
         * ignores case.
         */
        fun isLocal(target: PlaybackTarget): Boolean =
            target.streamUrl.startsWith("file:", ignoreCase = true)
    }
}
