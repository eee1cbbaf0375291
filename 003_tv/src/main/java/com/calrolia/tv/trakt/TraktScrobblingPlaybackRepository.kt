package com.calrolia.tv.trakt

import androidx.compose.runtime.internal.StabilityInferred
import com.calrolia.tv.data.NextUpInfo
import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.model.Chapter
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.offline.OfflinePlaybackRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Decorator that mirrors the viewer's playback to trakt: every lifecycle event is first
 * handed to the inner repository, then turned into a start, pause or stop scrobble.
 *
 * The scrobble writes are not awaited by the caller: each one is submitted to [dispatch]
 * and runs under [sessionLock].
 *
 * Local targets are forwarded to the inner repository untouched and never scrobbled.
 */
@StabilityInferred(parameters = 0)
class TraktScrobblingPlaybackRepository(
    private val inner: PlaybackRepository,
    private val scrobbler: TraktScrobbler,
    private val detailOf: suspend (String) -> MediaDetail?,
    private val dispatch: ScrobbleDispatch,
) : PlaybackRepository {

    /** The open trakt scrobble for a single item. */
    private data class Session(
        val itemId: String,
        val item: TraktScrobbleItem?,
        val runtimeMs: Long,
        var paused: Boolean,
    )

    // null = no trakt session open. Guarded by [sessionLock].
    private var session: Session? = null
    private val sessionLock = Mutex()

    override suspend fun resolve(
        itemId: String,
        startPositionMs: Long,
        bitrateCapBps: Long?,
        subtitleStreamIndex: Int?,
    ): PlaybackTarget? = inner.resolve(itemId, startPositionMs, bitrateCapBps, subtitleStreamIndex)

    override suspend fun nextUp(itemId: String): NextUpInfo = inner.nextUp(itemId)

    override suspend fun chapters(itemId: String): List<Chapter> = inner.chapters(itemId)

    override suspend fun reportStart(target: PlaybackTarget, positionMs: Long) {
        // The inner call is awaited; the scrobble is only submitted.
        inner.reportStart(target, positionMs)
        if (isLocal(target)) return
        dispatch.submit {
            sessionLock.withLock {
                val s = openSession(target)
                // Reset so that a later paused progress report counts as a transition and sends a
                // pause.
                s.paused = false
                send(TraktScrobbleRoute.START, s, positionMs)
            }
        }
    }

    override suspend fun reportProgress(target: PlaybackTarget, positionMs: Long, paused: Boolean) {
        inner.reportProgress(target, positionMs, paused)
        if (isLocal(target)) return
        dispatch.submit {
            sessionLock.withLock {
                val s = openSession(target)
                // Sent only on a real pause/resume transition, not on every progress report.
                if (s.paused != paused) {
                    s.paused = paused
                    send(if (paused) TraktScrobbleRoute.PAUSE else TraktScrobbleRoute.START, s, positionMs)
                }
            }
        }
    }

    override suspend fun reportStopped(target: PlaybackTarget, positionMs: Long) {
        inner.reportStopped(target, positionMs)
        if (isLocal(target)) return
        dispatch.submit {
            sessionLock.withLock {
                // A stop with no open session still opens one, just to send the stop.
                val s = openSession(target)
                send(TraktScrobbleRoute.STOP, s, positionMs)
                // Cleared after the stop so the next start looks the item up again.
                session = null
            }
        }
    }

    /** Reuses the open session for [target], or opens one — resolving the item's identity and runtime once. */
    private suspend fun openSession(target: PlaybackTarget): Session {
        // Only a session for the same item is reused. Starting another item replaces the open
        // session; no stop is sent for the previous one.
        session?.let { if (it.itemId == target.itemId) return it }
        val detail = try {
            detailOf(target.itemId)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            // A failed lookup leaves the session without an identity or a detail runtime.
            null
        }
        return Session(
            itemId = target.itemId,
            item = detail?.let(TraktIdentity::of),
            // Prefer the target's runtime, falling back to the detail's.
            runtimeMs = if (target.runtimeMs > 0L) target.runtimeMs else (detail?.runtimeMs ?: 0L),
            paused = false,
        ).also { session = it }
    }

    private suspend fun send(route: TraktScrobbleRoute, s: Session, positionMs: Long) {
        // Without an identity or a usable percent nothing is written, but the session stays open,
        // so later events skip the lookup.
        val item = s.item ?: return
        val percent = TraktScrobble.percentOf(positionMs, s.runtimeMs) ?: return
        scrobbler.write(route, item, percent)
    }

    companion object {
        /** Whether [target] is played locally and therefore never scrobbled. */
        fun isLocal(target: PlaybackTarget): Boolean = OfflinePlaybackRepository.isLocal(target)
    }
}
