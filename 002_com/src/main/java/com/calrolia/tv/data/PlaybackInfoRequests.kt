package com.calrolia.tv.data

import java.util.UUID
import org.jellyfin.sdk.model.api.DeviceProfile
import org.jellyfin.sdk.model.api.PlaybackInfoDto

/**
 * Builds the PlaybackInfo request body in one place.
 */
internal object PlaybackInfoRequests {
    /**
     * The preflight ask, and the replay-with-subtitle ask.
     *
     * Preflight (`burnInSubtitleStreamIndex == null`) offers direct play,
     * direct stream and transcoding, and leaves stream copy to the
     * server's defaults.
     *
     * Burn-in (`burnInSubtitleStreamIndex != null`, paired with
     * [mediaSourceId]): direct play, direct stream and video stream copy
     * are turned off and `alwaysBurnInSubtitleWhenTranscoding` is set, so
     * the server has to transcode with the chosen subtitle burned in.
     */
    fun forResolve(
        userId: UUID,
        deviceProfile: DeviceProfile,
        maxStreamingBitrate: Int?,
        burnInSubtitleStreamIndex: Int? = null,
        mediaSourceId: String? = null,
    ): PlaybackInfoDto {
        // A burn-in stream index only means something together with the
        // media source it was read from.
        require(
            burnInSubtitleStreamIndex == null || mediaSourceId != null,
        ) {
            "A burn-in subtitle request must carry the mediaSourceId its stream index belongs to " +
                "- without it the server silently ignores the index"
        }
        // Only this branch leaves stream copy and burn-in unset, so those follow the server's
        // defaults. No subtitle index or media source id is sent.
        return if (burnInSubtitleStreamIndex == null) {
            PlaybackInfoDto(
                userId = userId,
                maxStreamingBitrate = maxStreamingBitrate,
                deviceProfile = deviceProfile,
                enableDirectPlay = true,
                enableDirectStream = true,
                enableTranscoding = true,
                autoOpenLiveStream = true,
            )
        } else {
            // All three direct paths are off and transcoding is the only method left enabled. Any
            // playable answer is therefore a transcode carrying the chosen subtitle. A null
            // maxStreamingBitrate passes through unchanged in both branches.
            PlaybackInfoDto(
                userId = userId,
                maxStreamingBitrate = maxStreamingBitrate,
                subtitleStreamIndex = burnInSubtitleStreamIndex,
                mediaSourceId = mediaSourceId,
                deviceProfile = deviceProfile,
                enableDirectPlay = false,
                enableDirectStream = false,
                enableTranscoding = true,
                allowVideoStreamCopy = false,
                autoOpenLiveStream = true,
                alwaysBurnInSubtitleWhenTranscoding = true,
            )
        }
    }
}
