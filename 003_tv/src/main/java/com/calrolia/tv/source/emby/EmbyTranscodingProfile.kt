/*
 * Holds one transcoding profile as an immutable value that kotlinx.serialization reads from and
 * writes to JSON, mapping each property to its PascalCase key through SerialName.
 */
package com.calrolia.tv.source.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Conditions is the only property with a default, so JSON without "Conditions" decodes to an empty
 * list, while a missing key for any other property makes decoding fail.
 */
@Serializable
data class EmbyTranscodingProfile(
    @SerialName("Container") val container: String,
    @SerialName("Type") val type: String,
    @SerialName("VideoCodec") val videoCodec: String,
    @SerialName("AudioCodec") val audioCodec: String,
    @SerialName("Protocol") val protocol: String,
    @SerialName("EstimateContentLength") val estimateContentLength: Boolean,
    @SerialName("EnableMpegtsM2TsMode") val enableMpegtsM2TsMode: Boolean,
    @SerialName("TranscodeSeekInfo") val transcodeSeekInfo: String,
    @SerialName("CopyTimestamps") val copyTimestamps: Boolean,
    @SerialName("Context") val context: String,
    @SerialName("EnableSubtitlesInManifest") val enableSubtitlesInManifest: Boolean,
    @SerialName("MinSegments") val minSegments: Int,
    @SerialName("SegmentLength") val segmentLength: Int,
    @SerialName("BreakOnNonKeyFrames") val breakOnNonKeyFrames: Boolean,
    @SerialName("Conditions") val conditions: List<String> = emptyList(),
)
