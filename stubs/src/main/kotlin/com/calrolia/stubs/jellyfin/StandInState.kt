// A stand-in for a Jellyfin server, for development and tests (not a Jellyfin implementation).
// This file holds the in-memory state (users, tokens, Quick Connect, per-user data) and the JSON the server sends.
package com.calrolia.stubs.jellyfin

import java.io.File
import java.security.SecureRandom
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** A user the stand-in knows at start. An empty password signs in with an empty `Pw`. */
data class StandInUser(
    val name: String,
    val password: String = "",
    val isAdministrator: Boolean = false,
    val isHidden: Boolean = false,
)

/** A copy of one user's data for one item, for tests. */
data class StandInUserData(
    val itemId: String,
    val playbackPositionTicks: Long,
    val playCount: Int,
    val isFavorite: Boolean,
    val played: Boolean,
    val lastPlayedDate: Instant?,
)

internal class Account(val id: String, var name: String, var password: String, var policy: JsonObject) {
    val isAdmin get() = policy.bool("IsAdministrator") == true
    val isHidden get() = policy.bool("IsHidden") == true
    val isDisabled get() = policy.bool("IsDisabled") == true
    var lastLogin: Instant? = null

    /** The quick-change PIN of the maker's household members (`/calrolia/members`), or null without one. */
    var pin: String? = null

    /** Wrong secrets given in a row to a member switch, and until when further tries are refused. */
    var failedSwitches = 0
    var switchLockedUntil: Instant? = null

    /** Library ids this user may see, or null for all of them. */
    fun allowedLibraries(): Set<String>? {
        if (policy.bool("EnableAllFolders") != false) return null
        return (policy.field("EnabledFolders") as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content?.let(::normId) }.toSet()
    }
}

internal data class ClientInfo(val client: String, val device: String, val deviceId: String, val version: String)

internal class Session(val token: String, val userId: String, val client: ClientInfo)

internal class QuickConnectRequest(val secret: String, val code: String, val client: ClientInfo, val created: Instant) {
    var userId: String? = null
}

internal class UserData(var positionTicks: Long = 0, var playCount: Int = 0, var isFavorite: Boolean = false, var played: Boolean = false, var lastPlayed: Instant? = null)

/** Everything the server remembers. Callers hold the monitor of this object while they use it. */
internal class StandInState(users: List<StandInUser>) {
    val accounts = LinkedHashMap<String, Account>()
    val sessions = HashMap<String, Session>()
    val quickConnect = LinkedHashMap<String, QuickConnectRequest>()
    private val userData = HashMap<String, HashMap<String, UserData>>()
    val displayPreferences = HashMap<String, JsonObject>()
    private val random = SecureRandom()

    init {
        users.forEach { addUser(it.name, it.password, it.isAdministrator, it.isHidden) }
    }

    fun addUser(name: String, password: String, admin: Boolean, hidden: Boolean): Account {
        // The id is a hash of the lowercased name, so a user keeps the same id across restarts and
        // two names that differ only in case share one account entry. Jellyfin gives each new user
        // a random id.
        val account = Account(hashId("user:" + name.lowercase()), name, password, defaultPolicy(admin, hidden))
        accounts[account.id] = account
        return account
    }

    fun findUser(name: String): Account? = accounts.values.firstOrNull { it.name.equals(name, ignoreCase = true) }

    /** A new token; like Jellyfin, signing in again on the same device ends that user's older session there. */
    fun signIn(account: Account, client: ClientInfo): Session {
        sessions.values.removeIf { it.userId == account.id && it.client.deviceId == client.deviceId }
        val session = Session(randomHex(16), account.id, client)
        sessions[session.token] = session
        account.lastLogin = Instant.now()
        return session
    }

    fun data(userId: String, itemId: String): UserData = userData.getOrPut(userId) { HashMap() }.getOrPut(itemId) { UserData() }

    fun peek(userId: String, itemId: String): UserData? = userData[userId]?.get(itemId)

    fun randomHex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    fun newCode(): String {
        while (true) {
            val code = "%06d".format(random.nextInt(1_000_000))
            if (quickConnect.values.none { it.code == code }) return code
        }
    }
}

internal fun defaultPolicy(admin: Boolean, hidden: Boolean): JsonObject = buildJsonObject {
    put("IsAdministrator", admin)
    put("IsHidden", hidden)
    for (flag in listOf("IsDisabled", "ForceRemoteSourceTranscoding")) put(flag, false)
    for (flag in listOf("EnableRemoteControlOfOtherUsers", "EnableLiveTvManagement", "EnableContentDeletion")) put(flag, admin)
    listOf(
        "EnableUserPreferenceAccess", "EnableSharedDeviceControl", "EnableRemoteAccess", "EnableLiveTvAccess", "EnableMediaPlayback",
        "EnableAudioPlaybackTranscoding", "EnableVideoPlaybackTranscoding", "EnablePlaybackRemuxing", "EnableContentDownloading",
        "EnableSyncTranscoding", "EnableMediaConversion", "EnableAllDevices", "EnableAllChannels", "EnableAllFolders", "EnablePublicSharing",
    ).forEach { put(it, true) }
    putJsonArray("EnabledFolders") {}
    for (count in listOf("InvalidLoginAttemptCount", "MaxActiveSessions", "RemoteClientBitrateLimit")) put(count, 0)
    put("LoginAttemptsBeforeLockout", -1)
    put("AuthenticationProviderId", "Jellyfin.Server.Implementations.Users.DefaultAuthenticationProvider")
    put("PasswordResetProviderId", "Jellyfin.Server.Implementations.Users.DefaultPasswordResetProvider")
    put("SyncPlayAccess", "CreateAndJoinGroups")
}

internal fun defaultDisplayPreferences(id: String, client: String?): JsonObject = buildJsonObject {
    put("Id", id)
    put("Client", client)
    putJsonObject("CustomPrefs") {}
    for (flag in listOf("RememberIndexing", "RememberSorting", "ShowSidebar")) put(flag, false)
    put("ShowBackdrop", true)
    for (size in listOf("PrimaryImageHeight", "PrimaryImageWidth")) put(size, 250)
    put("ScrollDirection", "Horizontal")
    put("SortOrder", "Ascending")
}

/** Case-insensitive field lookup: the SDK sends PascalCase, other clients camelCase. */
internal fun JsonObject.field(name: String): JsonElement? = this[name] ?: entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

internal fun JsonObject.string(name: String): String? = (field(name) as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

internal fun JsonObject.bool(name: String): Boolean? = string(name)?.lowercase()?.toBooleanStrictOrNull()

internal fun JsonObject.long(name: String): Long? = string(name)?.toDoubleOrNull()?.toLong()

// ---- JSON sent to clients: PascalCase keys, every field the SDK's models require ----

internal fun userDto(a: Account, serverId: String, serverName: String): JsonObject = buildJsonObject {
    put("Name", a.name)
    put("ServerId", serverId)
    put("ServerName", serverName)
    put("Id", a.id)
    put("HasPassword", a.password.isNotEmpty())
    put("HasConfiguredPassword", a.password.isNotEmpty())
    put("HasConfiguredEasyPassword", false)
    put("EnableAutoLogin", false)
    a.lastLogin?.let {
        put("LastLoginDate", it.toString())
        put("LastActivityDate", it.toString())
    }
    put("Policy", a.policy)
}

internal fun userDataDto(item: Item, d: UserData?): JsonObject = buildJsonObject {
    val position = d?.positionTicks ?: 0L
    put("PlaybackPositionTicks", position)
    put("PlayCount", d?.playCount ?: 0)
    put("IsFavorite", d?.isFavorite ?: false)
    put("Played", d?.played ?: false)
    put("Key", item.id)
    put("ItemId", item.id)
    d?.lastPlayed?.let { put("LastPlayedDate", it.toString()) }
    val runtime = item.runTimeTicks
    // The percentage is measured against the fixed run time for the kind, not the file's real
    // length. For example, a movie at 45 minutes is 50%.
    if (position > 0 && runtime != null) put("PlayedPercentage", 100.0 * position / runtime)
}

internal fun imageTag(f: File): String = hashId("${f.path}:${f.lastModified()}:${f.length()}")

internal fun itemDto(item: Item, data: UserData?, server: String, lib: MediaLibrary, withSources: Boolean): JsonObject = buildJsonObject {
    put("Name", item.name)
    put("ServerId", server)
    put("Id", item.id)
    put("Type", item.kind.type)
    put("IsFolder", item.kind.isFolder)
    item.kind.mediaType?.let { put("MediaType", it) }
    item.parent?.let { put("ParentId", it.id) }
    item.collectionType?.let { put("CollectionType", it) }
    put("SortName", item.sortName)
    put("DateCreated", item.dateCreated.toString())
    put("LocationType", "FileSystem")
    put("Path", item.path.absolutePath)
    item.year?.let {
        put("ProductionYear", it)
        // Built from the year alone as January 1st. Jellyfin takes the full premiere date from
        // metadata.
        put("PremiereDate", "$it-01-01T00:00:00.0000000Z")
    }
    item.runTimeTicks?.let { put("RunTimeTicks", it) }
    describedChapters(item).takeIf { it.isNotEmpty() }?.let { put("Chapters", JsonArray(it)) }
    if (item.file != null && item.kind.mediaType == "Video") put("VideoType", "VideoFile")
    item.indexNumber?.let { put("IndexNumber", it) }
    item.parentIndexNumber?.let { put("ParentIndexNumber", it) }
    item.file?.let {
        put("Container", it.extension.lowercase())
        put("CanDownload", true)
    }
    if (item.kind.isFolder) put("ChildCount", item.children.size)
    putJsonObject("ImageTags") { item.image?.let { put("Primary", imageTag(it)) } }
    putJsonArray("BackdropImageTags") { item.backdrop?.let { add(imageTag(it)) } }
    item.image?.let(lib::imageSize)?.let { (w, h) ->
        put("PrimaryImageAspectRatio", w.toDouble() / h)
        if (item.kind == Kind.PHOTO) {
            put("Width", w)
            put("Height", h)
        }
    }
    putJsonArray("Genres") {}
    putNfoDetail(item)
    item.ancestor(Kind.SERIES)?.let { series ->
        put("SeriesId", series.id)
        put("SeriesName", series.name)
        series.image?.let { put("SeriesPrimaryImageTag", imageTag(it)) }
        series.backdrop?.let {
            put("ParentBackdropItemId", series.id)
            putJsonArray("ParentBackdropImageTags") { add(imageTag(it)) }
        }
    }
    item.ancestor(Kind.SEASON)?.let { put("SeasonId", it.id); put("SeasonName", it.name) }
    val album = item.ancestor(Kind.ALBUM)
    val artist = if (item.kind == Kind.ARTIST) null else item.ancestor(Kind.ARTIST)
    album?.let { a ->
        put("Album", a.name)
        put("AlbumId", a.id)
        a.image?.let { put("AlbumPrimaryImageTag", imageTag(it)) }
    }
    artist?.let { a ->
        put("AlbumArtist", a.name)
        putJsonArray("AlbumArtists") { addJsonObject { put("Name", a.name); put("Id", a.id) } }
        putJsonArray("Artists") { add(a.name) }
        putJsonArray("ArtistItems") { addJsonObject { put("Name", a.name); put("Id", a.id) } }
    }
    put("UserData", userDataDto(item, data))
    if (withSources && item.file != null && item.kind.mediaType in setOf("Video", "Audio")) {
        putJsonArray("MediaSources") { add(mediaSourceDto(item)) }
    }
}

/**
 * The one direct-play source of a file. Codecs and sizes are unknown: the stand-in doesn't probe files.
 * An image subtitle is delivered as [request]'s device profile takes its codec, else burned in (Encode).
 */
internal fun mediaSourceDto(item: Item, request: JsonObject? = null): JsonObject = buildJsonObject {
    val f = item.file!!
    put("Protocol", "File")
    put("Id", item.id)
    put("Path", f.absolutePath)
    put("Type", "Default")
    put("Container", f.extension.lowercase())
    put("Size", f.length())
    put("Name", item.name)
    put("IsRemote", false)
    item.runTimeTicks?.let { put("RunTimeTicks", it) }
    // SupportsTranscoding is false on every source. Jellyfin marks local files as transcodable.
    for (flag in listOf("ReadAtNativeFramerate", "IgnoreDts", "IgnoreIndex", "GenPtsInput", "SupportsTranscoding", "IsInfiniteStream", "RequiresOpening", "RequiresClosing", "RequiresLooping", "HasSegments")) put(flag, false)
    put("SupportsDirectStream", true)
    put("SupportsDirectPlay", true)
    put("SupportsProbing", true)
    put("TranscodingSubProtocol", "http")
    val video = item.kind.mediaType == "Video"
    putJsonArray("MediaStreams") {
        // These streams are never probed. A video always lists one video stream at index 0 and one
        // audio stream at index 1, and an audio file always lists a single audio stream at 0,
        // whatever the file really holds.
        if (video) add(streamDto("Video", 0, isDefault = true))
        val audio = if (video) describedAudio(item) else emptyList()
        add(JsonObject(streamDto("Audio", if (video) 1 else 0, isDefault = true) + audio.firstOrNull().orEmpty()))
        item.subtitles().forEachIndexed { i, sub ->
            val ext = sub.extension.lowercase()
            val codec = IMAGE_SUBTITLE_CODECS[ext] ?: ext
            val language = sub.nameWithoutExtension.removePrefix(f.nameWithoutExtension).trim('.').ifEmpty { null }
            val method = if (codec == ext) "External" else subtitleProfiles(request).firstOrNull { it.string("Format") == codec }?.string("Method") ?: "Encode"
            add(
                JsonObject(
                    streamDto("Subtitle", 2 + i, isDefault = false, external = true) + buildJsonObject {
                        put("Codec", codec)
                        put("IsTextSubtitleStream", codec == ext)
                        put("Language", language)
                        put("Title", sub.name)
                        put("DisplayTitle", listOfNotNull(language, codec.uppercase()).joinToString(" - "))
                        put("DeliveryMethod", method)
                        if (method == "External") put("DeliveryUrl", "/Videos/${item.id}/${item.id}/Subtitles/${2 + i}/0/Stream.$ext")
                        put("Path", sub.absolutePath)
                    },
                ),
            )
        }
        // Extra audio tracks from the item's description are numbered after the subtitles. With
        // two subtitles, the second audio track gets index 4.
        audio.drop(1).forEachIndexed { j, a -> add(JsonObject(streamDto("Audio", 2 + item.subtitles().size + j, isDefault = false) + a)) }
    }
    putJsonArray("MediaAttachments") {}
    if (video) put("DefaultAudioStreamIndex", 1)
}

private fun subtitleProfiles(request: JsonObject?): List<JsonObject> =
    ((request?.field("DeviceProfile") as? JsonObject)?.field("SubtitleProfiles") as? JsonArray).orEmpty().filterIsInstance<JsonObject>()

private fun streamDto(type: String, index: Int, isDefault: Boolean, external: Boolean = false): JsonObject = buildJsonObject {
    put("Type", type)
    put("Index", index)
    put("IsDefault", isDefault)
    for (flag in listOf("IsForced", "IsHearingImpaired", "IsInterlaced")) put(flag, false)
    for (flag in listOf("IsExternal", "IsTextSubtitleStream", "SupportsExternalStream")) put(flag, external)
}

internal fun queryResult(items: List<JsonObject>, total: Int, start: Int): JsonObject = buildJsonObject {
    put("Items", JsonArray(items))
    put("TotalRecordCount", total)
    put("StartIndex", start)
}
