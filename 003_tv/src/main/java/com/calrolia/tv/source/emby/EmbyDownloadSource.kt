/*
 * Works out how one item is fetched for offline viewing: it opens a scoped server session, asks
 * for PlaybackInfo, and turns the first media source into facts that DownloadPolicy plans from.
 * The plan's route and the server's transcode URL then pick the fetch URL, and the plan may be
 * rewritten to an original-file fetch. Each failure along the way becomes a Refused result with a
 * message and a retry flag, while cancellation is rethrown. On success it returns Ready with the
 * plan, URL, auth headers, run time and external subtitles.
 */
package com.calrolia.tv.source.emby

import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.model.UnplayableMediaException
import com.calrolia.tv.offline.DownloadPolicy
import com.calrolia.tv.offline.DownloadQuality
import com.calrolia.tv.offline.DownloadRoute
import com.calrolia.tv.offline.DownloadSource
import com.calrolia.tv.offline.NegotiatedSubtitle
import com.calrolia.tv.offline.Negotiation
import com.calrolia.tv.source.RemoteNotUnlockedException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

/**
 * The Emby download recipe.
 *
 * It asks the server for PlaybackInfo capped to the tier's ceiling, using the
 * given deviceProfile, and takes the first MediaSource. That source's
 * container, bitrate, run time and size then drive DownloadPolicy. The
 * server's TranscodingUrl, when present, is used as the fetch URL; when it is
 * absent, the original file is taken only if it already plays here.
 *
 * External subtitle tracks become sidecar subtitles of the negotiation.
 */
class EmbyDownloadSource(
    private val sessions: EmbyMediaSessionProvider,
    private val deviceProfile: EmbyDeviceProfile,
    private val playableContainers: Set<String>,
    private val playableVideoCodecs: Set<String>?,
    private val playableAudioCodecs: Set<String>?,
) : DownloadSource {

    override suspend fun negotiate(itemId: String, quality: DownloadQuality): Negotiation = withContext(ioDispatcher) {
        // Any failure to get a session is refused and marked retryable, except
        // RemoteNotUnlockedException, which is marked not retryable.
        val scoped = try {
            sessions.scoped()
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so the coroutine really stops instead of reporting a
            // refusal.
            throw ce
        } catch (cause: Throwable) {
            return@withContext Negotiation.Refused(
                cause.message ?: "Calrolia could not reach your server.",
                retryable = cause !is RemoteNotUnlockedException,
            )
        }
        val conn = scoped.conn
        // Null, zero or negative ceilings mean no cap; larger values are clamped to Int range, so
        // 5_000_000_000 becomes 2_147_483_647.
        val ceiling = quality.ceilingBps
            ?.takeIf { it > 0 }
            ?.let { minOf(it, Int.MAX_VALUE.toLong()).toInt() }

        // Network and decode failures alike are refused as retryable, with a fallback message when
        // the cause has none.
        val info = try {
            EmbyJson.decode(
                EmbyPlaybackInfo.serializer(),
                conn.getJson(
                    "/Items/$itemId/PlaybackInfo",
                    method = "POST",
                    jsonBody = EmbyJson.encode(
                        EmbyPlaybackInfoRequest.serializer(),
                        EmbyPlaybackInfoRequest(scoped.userId, deviceProfile, ceiling),
                    ),
                ),
            )
        } catch (ce: CancellationException) {
            throw ce
        } catch (cause: Throwable) {
            return@withContext Negotiation.Refused(
                cause.message ?: "Your server did not answer.",
                retryable = true,
            )
        }

        // Only the first media source is used; an empty list is refused as not retryable.
        val source = info.mediaSources.firstOrNull()
            ?: return@withContext Negotiation.Refused(
                UnplayableMediaException.of(UnplayableMediaException.Reason.NO_MEDIA_SOURCE).message.orEmpty(),
                retryable = false,
            )

        // An empty stream list skips the audio-only check, so the item still goes on to planning.
        val streams = source.mediaStreams
        // No video stream but an audio one means audio alone, which is not
        // offered as a download.
        if (streams.isNotEmpty() &&
            streams.none { it.type.equals("Video", ignoreCase = true) } &&
            streams.any { it.type.equals("Audio", ignoreCase = true) }
        ) {
            return@withContext Negotiation.Refused(
                UnplayableMediaException.of(UnplayableMediaException.Reason.AUDIO_ONLY).message.orEmpty(),
                retryable = false,
            )
        }

        // The run time is ticks divided by 10_000, so 36_000_000_000 ticks gives 3_600_000 ms;
        // missing ticks give 0.
        val policyFacts = DownloadPolicy.SourceFacts(
            container = source.container,
            sizeBytes = source.size,
            bitrateBps = source.bitrate?.toLong(),
            runtimeMs = (source.runTimeTicks ?: 0L) / 10_000L,
            videoCodec = streams.firstOrNull { it.type.equals("Video", ignoreCase = true) }?.codec,
            audioCodec = streams.firstOrNull { it.type.equals("Audio", ignoreCase = true) }?.codec,
        )
        var plan = DownloadPolicy.plan(
            quality,
            policyFacts,
            playableContainers,
            playableVideoCodecs,
            playableAudioCodecs,
        )

        // A blank transcode URL, or one that cannot be made absolute, counts as absent.
        val transcodeUrl = source.transcodingUrl
            ?.takeIf { it.isNotBlank() }
            ?.let { runCatching { conn.absolute(it) }.getOrNull() }
        val fileUrl = conn.url("/Items/$itemId/File")

        // An original-file plan always fetches the file URL, even when a transcode URL exists.
        val url = if (plan.route == DownloadRoute.ORIGINAL_FILE) {
            fileUrl
        } else {
            // With no usable transcode URL, a source that already plays here falls back to the
            // original file. The plan is rewritten to match, resumable and with no ceiling.
            transcodeUrl ?: if (plan.sourcePlayable) {
                // The reported container is lowercased and trimmed, so " MKV " becomes "mkv"; a
                // missing or blank one keeps the plan's container.
                val localContainer = policyFacts.container?.lowercase()?.trim().orEmpty()
                    .ifEmpty { plan.container }
                plan = plan.copy(
                    route = DownloadRoute.ORIGINAL_FILE,
                    ceilingBps = null,
                    container = localContainer,
                    resumable = true,
                    reason = "Your server says the original already fits, so Calrolia is taking it as it is.",
                    sourcePlayable = true,
                )
                fileUrl
            } else {
                // The plan's own reason is appended so the user sees why the source did not fit.
                return@withContext Negotiation.Refused(
                    "Calrolia could not get a copy of this that plays on this device, and your server did not offer to convert it. ${plan.reason}",
                    retryable = true,
                )
            }
        }

        // A stream becomes a sidecar subtitle only if it is delivered externally, has a non-blank
        // URL and an index, and its URL can be made absolute; any other stream is dropped.
        val subtitles = streams.mapNotNull { stream ->
            if (!stream.deliveryMethod.equals("External", ignoreCase = true)) return@mapNotNull null
            val route = stream.deliveryUrl?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val index = stream.index ?: return@mapNotNull null
            val absolute = runCatching { conn.absolute(route) }.getOrNull() ?: return@mapNotNull null
            NegotiatedSubtitle(
                index,
                absolute,
                EmbyPlaybackRepository.friendlySubtitleLabel(stream, index),
                stream.language,
                EmbyPlaybackRepository.deliveredFormat(absolute, stream.codec),
                isForced = stream.isForced,
                isDefault = stream.isDefault,
            )
        }

        // The headers come from the same session, so the downloader can authenticate both the
        // media and the subtitle URLs.
        Negotiation.Ready(
            plan = plan,
            url = url,
            headers = conn.streamAuthHeaders(),
            runtimeMs = policyFacts.runtimeMs,
            subtitles = subtitles,
        )
    }
}
