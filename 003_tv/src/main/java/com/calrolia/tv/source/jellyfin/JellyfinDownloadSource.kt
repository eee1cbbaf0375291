package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.PlaybackInfoRequests
import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.data.stripUrlCredentials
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

import org.jellyfin.sdk.api.client.exception.InvalidStatusException
import org.jellyfin.sdk.api.client.extensions.mediaInfoApi
import org.jellyfin.sdk.model.api.DeviceProfile
import org.jellyfin.sdk.model.api.MediaStreamType
import org.jellyfin.sdk.model.api.SubtitleDeliveryMethod
import org.jellyfin.sdk.model.serializer.toUUID

/**
 * Jellyfin download source.
 *
 * Asks the server for the item's playback info, hands the facts to [DownloadPolicy] to be
 * judged, and turns the resulting plan into a download URL, auth header and subtitle list.
 */
class JellyfinDownloadSource(
    private val provider: JellyfinClientProvider,
    private val deviceProfile: DeviceProfile = PlaybackProfiles.download(),
    private val playableContainers: Set<String> = DownloadPolicy.ANDROID_PLAYABLE,
    private val playableVideoCodecs: Set<String>? = null,
    private val playableAudioCodecs: Set<String>? = null,
) : DownloadSource {

    override suspend fun negotiate(itemId: String, quality: DownloadQuality): Negotiation = withContext(ioDispatcher) {
        val id = try {
            itemId.toUUID()
        } catch (t: CancellationException) {
            throw t
        } catch (_: Throwable) {
            // The same id would fail to parse again, so a retry is not offered.
            return@withContext Negotiation.Refused("Calrolia could not read this item's id.", retryable = false)
        }

        val session = try {
            provider.session()
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            return@withContext Negotiation.Refused(
                t.message ?: "Calrolia could not reach your server.",
                // A remote that is not unlocked is not something a retry would fix.
                retryable = t !is RemoteNotUnlockedException,
            )
        }

        val resolveInfo = try {
            session.api.mediaInfoApi.getPostedPlaybackInfo(
                itemId = id,
                data = PlaybackInfoRequests.forResolve(session.userId, deviceProfile, quality.ceilingBps?.toInt()),
            ).content
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            // 413: the server refused the request as too large; retrying the same request won't help.
            if ((t as? InvalidStatusException)?.status == 413) {
                return@withContext Negotiation.Refused(
                    "That was more than your server will read in one go, so nothing was changed. Try it in smaller pieces.",
                    retryable = false,
                )
            }
            return@withContext Negotiation.Refused(
                t.message ?: "Your server did not answer.",
                retryable = true,
            )
        }
        // Only the first media source is considered. Other versions of the item are ignored.
        val item = resolveInfo.mediaSources.firstOrNull()
            ?: return@withContext Negotiation.Refused(
                UnplayableMediaException.of(UnplayableMediaException.Reason.NO_MEDIA_SOURCE).message.orEmpty(),
                retryable = false,
            )

        // A null stream list is treated as empty.
        val streams = item.mediaStreams.orEmpty()
        // An item with no streams at all is not treated as audio-only. The refusal needs at least
        // one audio stream and no video stream.
        if (streams.isNotEmpty()
            && streams.none { it.type == MediaStreamType.VIDEO }
            && streams.any { it.type == MediaStreamType.AUDIO }
        ) {
            // Audio-only items are not downloaded.
            return@withContext Negotiation.Refused(
                UnplayableMediaException.of(UnplayableMediaException.Reason.AUDIO_ONLY).message.orEmpty(),
                retryable = false,
            )
        }

        // Jellyfin runtimes are in 100-nanosecond ticks, 10,000 per millisecond, so 36,000,000,000
        // ticks is 3,600,000 ms (one hour). A missing runtime gives 0.
        val runtimeMs = (item.runTimeTicks ?: 0L) / 10_000L
        val facts = DownloadPolicy.SourceFacts(
            container = item.container,
            sizeBytes = item.size,
            bitrateBps = item.bitrate?.toLong(),
            runtimeMs = runtimeMs,
            videoCodec = streams.firstOrNull { it.type == MediaStreamType.VIDEO }?.codec,
            audioCodec = streams.firstOrNull { it.type == MediaStreamType.AUDIO }?.codec,
        )

        // This is a var because the fallback below may replace it with a plan for the original
        // file.
        var plan = DownloadPolicy.plan(
            quality = quality,
            facts = facts,
            playableContainers = playableContainers,
            playableVideoCodecs = playableVideoCodecs,
            playableAudioCodecs = playableAudioCodecs,
        )

        // Server URLs may carry credentials in the query; they are stripped and the token
        // is sent in the Authorization header instead.
        val base = session.api.baseUrl?.trimEnd('/')
            ?: return@withContext Negotiation.Refused("Calrolia could not reach your server.", retryable = true)
        // Without a token the download request could not authenticate, so negotiation stops here.
        val token = session.api.accessToken
            ?: return@withContext Negotiation.Refused("Calrolia could not reach your server.", retryable = true)
        // This is built before the route is known. It stays null when the server offers no
        // converted stream, and that null drives the fallback below.
        val remuxUrl = item.transcodingUrl?.let { relative ->
            stripUrlCredentials(session.api.createUrl(relative))
        }

        // Both original-file URLs use the id string as received, not the parsed UUID.
        val url = when (plan.route) {
            // The file is taken as it is.
            DownloadRoute.ORIGINAL_FILE -> "$base/Items/$itemId/File"

            else -> remuxUrl ?: run {
                // No converted stream and the original will not play: nothing to download.
                if (!plan.sourcePlayable) {
                    // Retry stays allowed because the server may offer a converted stream on a
                    // later attempt.
                    return@withContext Negotiation.Refused(
                        "Calrolia could not get a copy of this that plays on this device, and your server did not offer to convert it. ${plan.reason}",
                        retryable = true,
                    )
                }
                // The original plays and the server offers nothing else: take the original,
                // and rebuild the plan so it describes that file.
                plan = plan.copy(
                    route = DownloadRoute.ORIGINAL_FILE,
                    ceilingBps = null,
                    container = facts.container?.lowercase()?.trim().orEmpty().ifEmpty { plan.container },
                    reason = "Your server says the original already fits, so Calrolia is taking it as it is.",
                    resumable = true,
                )
                "$base/Items/$itemId/File"
            }
        }

        // Only subtitles delivered as separate files are fetched.
        val subtitles = streams
            .filter {
                // Blank delivery URLs are dropped here, so the non-null assertion below cannot
                // fail.
                it.type == MediaStreamType.SUBTITLE &&
                    it.deliveryMethod == SubtitleDeliveryMethod.EXTERNAL &&
                    !it.deliveryUrl.isNullOrBlank()
            }
            .map { stream ->
                // The server's format name is mapped to the player's, and the URL is
                // retargeted to that same format.
                val format = JellyfinPlaybackRepository.canonicalSubtitleFormat(stream.codec)
                NegotiatedSubtitle(
                    serverIndex = stream.index,
                    url = stripUrlCredentials(
                        JellyfinPlaybackRepository.retargetSidecarFormat(
                            // Makes a relative delivery URL absolute.
                            session.api.createUrl(stream.deliveryUrl!!),
                            format,
                        ),
                    ),
                    label = JellyfinPlaybackRepository.friendlySubtitleLabel(
                        stream.displayTitle, stream.title, stream.language, stream.index,
                    ),
                    language = stream.language,
                    codec = format,
                    isForced = stream.isForced,
                    isDefault = stream.isDefault,
                )
            }

        // Credentials travel only in this header. Every URL in the result has had them stripped.
        Negotiation.Ready(
            plan = plan,
            url = url,
            headers = mapOf("Authorization" to authorizationHeader(token)),
            runtimeMs = runtimeMs,
            subtitles = subtitles,
        )
    }

    /**
     * This uses the MediaBrowser authorization scheme. The client and device fields are the same
     * on every download request, and only the token varies.
     */
    private fun authorizationHeader(token: String): String =
        "MediaBrowser Client=\"Calrolia\", Device=\"Calrolia\", DeviceId=\"calrolia-downloads\", Version=\"1\", Token=\"$token\""
}
