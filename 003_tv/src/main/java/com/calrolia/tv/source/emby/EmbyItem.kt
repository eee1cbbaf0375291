package com.calrolia.tv.source.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One item as Emby's `/Users/{u}/Items` family returns it (a library view, a folder, a title, a
 * track, a photo). Only the fields the adapter reads are modelled; every one is optional on the
 * wire, and ids go through [EmbyFlexString] so a bare number is taken as its text.
 */
@Serializable
data class EmbyItem(
    @SerialName("Id") @Serializable(with = EmbyFlexString::class) val id: String = "",
    @SerialName("Name") val name: String? = null,
    @SerialName("SortName") val sortName: String? = null,
    @SerialName("Type") val type: String? = null,
    @SerialName("IsFolder") val isFolder: Boolean = false,
    @SerialName("ChildCount") val childCount: Int? = null,
    @SerialName("CollectionType") val collectionType: String? = null,
    @SerialName("ProductionYear") val productionYear: Int? = null,
    @SerialName("Overview") val overview: String? = null,
    @SerialName("RunTimeTicks") val runTimeTicks: Long? = null,
    @SerialName("Genres") val genres: List<String> = emptyList(),
    @SerialName("OfficialRating") val officialRating: String? = null,
    @SerialName("CommunityRating") val communityRating: Float? = null,
    @SerialName("ImageTags") val imageTags: Map<String, String> = emptyMap(),
    @SerialName("BackdropImageTags") val backdropImageTags: List<String> = emptyList(),
    @SerialName("PrimaryImageAspectRatio") val primaryImageAspectRatio: Double? = null,
    /** The owner of an inherited primary image (a track showing its album's cover). */
    @SerialName("PrimaryImageItemId") val primaryImageItemId: String? = null,
    @SerialName("PrimaryImageTag") val primaryImageTag: String? = null,
    @SerialName("Path") val path: String? = null,
    @SerialName("Container") val container: String? = null,
    @SerialName("Etag") val etag: String? = null,
    @SerialName("Guid") val guid: String? = null,
    @SerialName("ProviderIds") val providerIds: Map<String, String?> = emptyMap(),
    @SerialName("MediaSources") val mediaSources: List<EmbyMediaSourceInfo> = emptyList(),
    @SerialName("MediaStreams") val mediaStreams: List<EmbyMediaStream> = emptyList(),
    @SerialName("SeriesName") val seriesName: String? = null,
    @SerialName("SeriesId") val seriesId: String? = null,
    @SerialName("SeriesPrimaryImageTag") val seriesPrimaryImageTag: String? = null,
    @SerialName("ParentIndexNumber") val parentIndexNumber: Int? = null,
    @SerialName("IndexNumber") val indexNumber: Int? = null,
    @SerialName("Artists") val artists: List<String> = emptyList(),
    @SerialName("AlbumArtist") val albumArtist: String? = null,
    @SerialName("Album") val album: String? = null,
    @SerialName("UserData") val userData: EmbyUserData? = null,
)

/** The signed-in user's state of one item, as Emby sends it inline in `UserData`. */
@Serializable
data class EmbyUserData(
    @SerialName("Played") val played: Boolean = false,
    @SerialName("PlayCount") val playCount: Int? = null,
    @SerialName("PlaybackPositionTicks") val playbackPositionTicks: Long = 0L,
    @SerialName("IsFavorite") val isFavorite: Boolean = false,
    /** ISO-8601 stamp of the last play; absent when never played. */
    @SerialName("LastPlayedDate") val lastPlayedDate: String? = null,
)

/** The body of `POST /Users/{u}/Items/{id}/UserData`: the resume position and the played flag. */
@Serializable
data class EmbyUserDataWrite(
    @SerialName("PlaybackPositionTicks") val playbackPositionTicks: Long,
    @SerialName("Played") val played: Boolean,
)

/** One media source of an item, from the item read or from `PlaybackInfo`. */
@Serializable
data class EmbyMediaSourceInfo(
    @SerialName("Id") val id: String? = null,
    @SerialName("Path") val path: String? = null,
    @SerialName("Container") val container: String? = null,
    @SerialName("Size") val size: Long? = null,
    @SerialName("Bitrate") val bitrate: Int? = null,
    @SerialName("RunTimeTicks") val runTimeTicks: Long? = null,
    @SerialName("SupportsDirectPlay") val supportsDirectPlay: Boolean = false,
    @SerialName("SupportsDirectStream") val supportsDirectStream: Boolean = false,
    @SerialName("SupportsTranscoding") val supportsTranscoding: Boolean = false,
    @SerialName("DirectStreamUrl") val directStreamUrl: String? = null,
    @SerialName("TranscodingUrl") val transcodingUrl: String? = null,
    @SerialName("MediaStreams") val mediaStreams: List<EmbyMediaStream> = emptyList(),
)

/** One video, audio or subtitle stream of a media source. */
@Serializable
data class EmbyMediaStream(
    @SerialName("Type") val type: String? = null,
    @SerialName("Index") val index: Int? = null,
    @SerialName("Codec") val codec: String? = null,
    @SerialName("Language") val language: String? = null,
    @SerialName("Title") val title: String? = null,
    @SerialName("DisplayTitle") val displayTitle: String? = null,
    @SerialName("IsForced") val isForced: Boolean = false,
    @SerialName("IsDefault") val isDefault: Boolean = false,
    @SerialName("IsExternal") val isExternal: Boolean = false,
    @SerialName("Width") val width: Int? = null,
    @SerialName("Height") val height: Int? = null,
    @SerialName("AspectRatio") val aspectRatio: String? = null,
    @SerialName("Channels") val channels: Int? = null,
    /** `External`, `Embed`, `Encode` or `Hls` for a subtitle stream. */
    @SerialName("DeliveryMethod") val deliveryMethod: String? = null,
    @SerialName("DeliveryUrl") val deliveryUrl: String? = null,
)

/** A user record (`/Users/{id}`, or the `User` of a sign-in). */
@Serializable
data class EmbyUser(
    @SerialName("Id") @Serializable(with = EmbyFlexString::class) val id: String? = null,
    @SerialName("Name") val name: String? = null,
    @SerialName("ServerId") val serverId: String? = null,
)

/** One direct-play entry of an [EmbyDeviceProfile]: comma-joined containers and codecs. */
@Serializable
data class EmbyDirectPlayProfile(
    @SerialName("Container") val container: String,
    @SerialName("VideoCodec") val videoCodec: String,
    @SerialName("AudioCodec") val audioCodec: String,
    @SerialName("Type") val type: String,
)

/** The body of `POST /Items/{id}/PlaybackInfo`: who asks, what the device plays, and the cap. */
@Serializable
data class EmbyPlaybackInfoRequest(
    @SerialName("UserId") val userId: String,
    @SerialName("DeviceProfile") val deviceProfile: EmbyDeviceProfile,
    @SerialName("MaxStreamingBitrate") val maxStreamingBitrate: Int? = null,
    @SerialName("StartTimeTicks") val startTimeTicks: Long? = null,
    @SerialName("SubtitleStreamIndex") val subtitleStreamIndex: Int? = null,
)

/** A server that answered the LAN discovery probe. */
data class EmbyDiscoveredServer(
    val name: String,
    val serverId: String,
    /** The address to reach it at, see [reachableAddress]. */
    val baseUrl: String,
    /** What the server itself advertised, which may name another interface. */
    val advertisedAddress: String?,
)
