// A stand-in for a Jellyfin server, for development and tests (not a Jellyfin implementation).
// It serves the part of Jellyfin's HTTP API that Calrolia uses, from a media folder and in-memory state,
// and answers UDP discovery. Start it from a test with JellyfinStandIn.start(...) or from main() below.
package com.calrolia.stubs.jellyfin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class JellyfinStandIn private constructor(
    val mediaDir: File,
    serverName: String,
    users: List<StandInUser>,
    private val onQuickConnectCode: (String) -> Unit,
    private val logRequests: Boolean,
    private val log: (String) -> Unit,
    /** What `/System/Info/Public` calls the product: "CalroliaServer" makes it the maker's own server. */
    val productName: String,
) : Closeable {
    /** Stable for one media folder and name, so a client sees the same server after a restart. */
    val serverId: String = hashId("server:" + mediaDir.canonicalPath + ":" + serverName)

    /** The version `/System/Info/Public` reports; tests may name a newer server. */
    @Volatile
    var version: String = VERSION

    /** Quick Connect answers "enabled" while this is true; tests may switch it off. */
    @Volatile
    var quickConnectEnabled: Boolean = true

    lateinit var baseUrl: String
        private set

    val port: Int get() = http.address.port

    /** The UDP port discovery answers on, or null when discovery is off. */
    val discoveryPort: Int? get() = discovery?.port

    private val state = StandInState(users)

    private val admin = StandInAdmin(mediaDir, serverName) { discovery?.port }

    /** The server's name; the owner may rename it (`/calrolia/server/settings`). */
    val serverName: String get() = admin.serverName

    @Volatile
    private var library = MediaLibrary(mediaDir)
    private val routes = mutableListOf<Route>()
    private lateinit var http: HttpServer
    private lateinit var executor: ExecutorService
    private var discovery: DiscoveryResponder? = null

    companion object {
        const val VERSION = "10.10.7"

        val DEFAULT_USERS = listOf(
            StandInUser("alice", "alice-pass", isAdministrator = true),
            StandInUser("bob", "bob-pass"),
            StandInUser("kid", ""),
        )

        /**
         * Scans [mediaDir] and starts serving on [bindAddress]:[httpPort] (0 = any free port).
         * [discoveryPort] null means no UDP discovery; 0 picks a free port. [onQuickConnectCode] hears each new code.
         */
        fun start(
            mediaDir: File,
            httpPort: Int = 0,
            discoveryPort: Int? = null,
            users: List<StandInUser> = DEFAULT_USERS,
            bindAddress: String = "127.0.0.1",
            serverName: String = "Calrolia Stand-in",
            onQuickConnectCode: (String) -> Unit = {},
            logRequests: Boolean = false,
            log: (String) -> Unit = { System.err.println("[jellyfin-stand-in] $it") },
            productName: String = "Jellyfin Server",
            /** A server never set up: no users, no libraries, and its startup wizard open (the `/Startup` routes). */
            fresh: Boolean = false,
        ): JellyfinStandIn {
            require(mediaDir.isDirectory) { "No media folder at $mediaDir" }
            return JellyfinStandIn(mediaDir, serverName, users, onQuickConnectCode, logRequests, log, productName).also { if (fresh) it.becomeFresh() }.also { it.open(bindAddress, httpPort, discoveryPort) }
        }
    }

    // ---- hooks for tests and the command line ----

    private val busyStreams = BusyStreams()
    private val subtitleProvider = StandInSubtitles()

    /** The next [count] stream requests are refused as "server busy": 503, [retryAfterSeconds] and [sentence]. */
    fun refuseStreams(count: Int, retryAfterSeconds: Int = 5, sentence: String = "This server is busy with other streams right now.") =
        busyStreams.ask(count, retryAfterSeconds, sentence)

    fun userId(userName: String): String? = synchronized(state) { state.findUser(userName)?.id }

    /** Signs [userName] in directly and returns the access token. */
    fun issueToken(userName: String, deviceId: String = "stand-in-test"): String = synchronized(state) {
        val account = state.findUser(userName) ?: error("No user $userName")
        state.signIn(account, ClientInfo("Stand-in test", "Test", deviceId, "1")).token
    }

    /** Approves a pending Quick Connect [code] for [userName], as that user would from another device. */
    fun authorizeQuickConnect(code: String, userName: String): Boolean = synchronized(state) {
        val account = state.findUser(userName) ?: return false
        approve(code, account)
    }

    fun pendingQuickConnectCodes(): List<String> = synchronized(state) { state.quickConnect.values.filter { it.userId == null }.map { it.code } }

    fun userData(userName: String, itemId: String): StandInUserData = synchronized(state) {
        val account = state.findUser(userName) ?: error("No user $userName")
        val id = normId(itemId)
        val d = state.peek(account.id, id)
        StandInUserData(id, d?.positionTicks ?: 0L, d?.playCount ?: 0, d?.isFavorite ?: false, d?.played ?: false, d?.lastPlayed)
    }

    /** The item id of a file or folder, by its path relative to the media folder, e.g. `films/Quiet Harbour (2021).mp4`. */
    fun itemId(relativePath: String): String? =
        hashId("jellyfin-stand-in/" + relativePath.replace('\\', '/').trim('/')).takeIf { it in library.byId }

    private var stoppedAt: InetSocketAddress? = null

    /** Stops answering, as a server that was shut down; users, sign-ins and per-user data are kept for [serveAgain]. */
    fun stopServing() = synchronized(this) { stoppedAt = http.address; http.stop(0) }

    /** Answers again on the same address and port, as the server started again: sign-ins still hold, as a real server's do. */
    fun serveAgain() = synchronized(this) {
        val at = checkNotNull(stoppedAt) { "The stand-in is serving" }
        http = HttpServer.create(at, 64).apply { executor = this@JellyfinStandIn.executor; createContext("/") { handle(it) }; start() }
        stoppedAt = null
    }

    private val startup = StandInStartup()

    /** Forgets every user and library and opens the startup wizard, as a server just installed. */
    private fun becomeFresh() = synchronized(state) {
        state.accounts.clear()
        library.libraries.forEach { admin.remove(library, it.name) }
        startup.completed = false
        rescan()
    }

    /** Reads the media folder again (POST /Library/Refresh does the same). */
    fun rescan() = synchronized(state) { library = MediaLibrary(mediaDir, admin.snapshot()) }

    override fun close() {
        discovery?.close()
        http.stop(0)
        executor.shutdownNow()
    }

    // ---- serving ----

    private fun open(bind: String, httpPort: Int, discoveryPort: Int?) {
        val address = InetAddress.getByName(bind)
        executor = Executors.newCachedThreadPool { r -> Thread(r, "jellyfin-stand-in-http").apply { isDaemon = true } }
        http = HttpServer.create(InetSocketAddress(address, httpPort), 64)
        http.executor = executor
        http.createContext("/") { handle(it) }
        http.start()
        val host = if (address.isAnyLocalAddress) "127.0.0.1" else address.hostAddress.let { if (':' in it) "[$it]" else it }
        baseUrl = "http://$host:$port"
        if (discoveryPort != null) {
            discovery = runCatching { DiscoveryResponder(address, discoveryPort, ::discoveryReply, log) }
                .getOrElse { close(); throw it }
        }
    }

    private fun discoveryReply() = JsonObject(mapOf("Address" to JsonPrimitive(baseUrl), "Id" to JsonPrimitive(serverId), "Name" to JsonPrimitive(serverName), "EndpointAddress" to JsonNull)).toString()

    private fun handle(ex: HttpExchange) = serveRoutes(ex, routes, logRequests, log) { route, call ->
        synchronized(state) {
            authenticate(call, route.auth)
            if (route.locked) route.handler(call)
        }
        if (!route.locked) route.handler(call)
    }

    private fun authenticate(call: Call, auth: Auth) {
        val token = call.token
        val session = token?.let { state.sessions[it] }
        call.account = session?.let { state.accounts[it.userId] }?.takeIf { !it.isDisabled }
        call.session = session?.takeIf { call.account != null }
        if (auth == Auth.NONE) return
        val account = call.account ?: throw HttpError(401, if (token == null) "Sign-in required" else "Unknown or expired token")
        if (auth == Auth.ADMIN && !account.isAdmin) throw HttpError(403, "Only an administrator may do this")
    }

    /** Adds [patterns] for each of the space-separated [methods]. */
    private fun route(methods: String, vararg patterns: String, auth: Auth = Auth.USER, locked: Boolean = true, handler: (Call) -> Unit) {
        for (method in methods.split(' ')) patterns.forEach { routes += Route(method, it, auth, locked, handler) }
    }

    // ---- helpers used by the routes (called with the state lock held) ----

    private fun account(id: String): Account = state.accounts[normId(id)] ?: throw HttpError(404, "No user $id")

    /** The user a call acts for: the `userId` in the path or query, else the signed-in user. Only admins may act for others. */
    private fun target(c: Call): Account {
        val me = c.account!!
        val requested = c.path["userId"] ?: c.q("userId") ?: return me
        if (normId(requested) == me.id) return me
        if (!me.isAdmin) throw HttpError(403, "Not allowed to act for another user")
        return account(requested)
    }

    private fun visible(item: Item, account: Account?) = account?.allowedLibraries()?.contains(item.library.id) ?: true

    private fun item(id: String, account: Account?, lib: MediaLibrary = library): Item =
        lib.byId[normId(id)]?.takeIf { visible(it, account) } ?: throw HttpError(404, "No item $id")

    private fun dto(item: Item, a: Account, withSources: Boolean = false, lib: MediaLibrary = library) =
        itemDto(item, state.peek(a.id, item.id), serverId, lib, withSources)

    private fun user(a: Account) = userDto(a, serverId, serverName)

    private fun authResult(a: Account, client: ClientInfo) = buildJsonObject {
        val session = state.signIn(a, client)
        put("User", user(a))
        put("AccessToken", session.token)
        put("ServerId", serverId)
    }

    private fun approve(code: String, a: Account): Boolean {
        val request = state.quickConnect.values.firstOrNull { it.code == code && it.userId == null } ?: return false
        request.userId = a.id
        return true
    }

    private fun quickConnectDto(r: QuickConnectRequest) = buildJsonObject {
        put("Authenticated", r.userId != null)
        put("Secret", r.secret)
        put("Code", r.code)
        put("DeviceId", r.client.deviceId)
        put("DeviceName", r.client.device)
        put("AppName", r.client.client)
        put("AppVersion", r.client.version)
        put("DateAdded", r.created.toString())
    }

    private fun publicInfo() = buildJsonObject {
        put("LocalAddress", baseUrl)
        put("ServerName", serverName)
        put("Version", version)
        put("ProductName", productName)
        put("OperatingSystem", System.getProperty("os.name"))
        put("Id", serverId)
        put("StartupWizardCompleted", startup.completed)
    }

    private fun filterItems(items: List<Item>, c: Call, a: Account): List<Item> {
        val include = c.list("includeItemTypes").map { it.lowercase() }.toSet()
        val exclude = c.list("excludeItemTypes").map { it.lowercase() }.toSet()
        val media = c.list("mediaTypes").map { it.lowercase() }.toSet()
        val term = c.q("searchTerm")?.trim()?.lowercase()?.ifEmpty { null }
        val filters = c.list("filters").map { it.lowercase() }.toSet()
        val isFavorite = c.bool("isFavorite")
        val isPlayed = c.bool("isPlayed")
        val startsWith = c.q("nameStartsWith")
        val years = c.list("years").toSet()
        return items.filter { item ->
            val d = state.peek(a.id, item.id)
            val type = item.kind.type.lowercase()
            val favorite = d?.isFavorite == true
            val played = d?.played == true
            (include.isEmpty() || type in include) && type !in exclude &&
                (media.isEmpty() || item.kind.mediaType?.lowercase() in media) &&
                (term == null || term in item.name.lowercase()) &&
                ("isfavorite" !in filters || favorite) && ("isfavoriteorlikes" !in filters || favorite) &&
                ("isresumable" !in filters || (d?.positionTicks ?: 0L) > 0L) &&
                ("isplayed" !in filters || played) && ("isunplayed" !in filters || !played) &&
                ("isfolder" !in filters || item.kind.isFolder) && ("isnotfolder" !in filters || !item.kind.isFolder) &&
                (isFavorite == null || favorite == isFavorite) && (isPlayed == null || played == isPlayed) &&
                (startsWith == null || item.name.startsWith(startsWith, ignoreCase = true)) &&
                (years.isEmpty() || item.year?.toString() in years) &&
                passesBrowseFilters(item, c)
        }
    }

    private fun sortKey(key: String, a: Account): Comparator<Item>? = when (key.lowercase()) {
        "sortname", "seriessortname" -> compareBy { it.sortName }
        "name" -> compareBy { it.name.lowercase() }
        "datecreated", "datelastcontentadded" -> compareBy { it.dateCreated }
        "productionyear", "premieredate" -> compareBy { it.year ?: 0 }
        "runtime" -> compareBy { it.runTimeTicks ?: 0L }
        "indexnumber" -> compareBy { it.indexNumber ?: 0 }
        "parentindexnumber" -> compareBy { it.parentIndexNumber ?: 0 }
        "isfolder" -> compareBy { !it.kind.isFolder }
        "album" -> compareBy { it.ancestor(Kind.ALBUM)?.sortName }
        "dateplayed" -> compareBy { state.peek(a.id, it.id)?.lastPlayed ?: Instant.EPOCH }
        "playcount" -> compareBy { state.peek(a.id, it.id)?.playCount ?: 0 }
        else -> browseSortKey(key)
    }

    private fun sortItems(items: List<Item>, c: Call, a: Account): List<Item> {
        val keys = c.list("sortBy")
        if (keys.any { it.equals("Random", ignoreCase = true) }) return items.shuffled()
        val orders = c.list("sortOrder")
        val chosen = keys.mapIndexedNotNull { i, key ->
            val comparator = sortKey(key, a) ?: return@mapIndexedNotNull null
            if ((orders.getOrNull(i) ?: orders.firstOrNull()).equals("Descending", ignoreCase = true)) comparator.reversed() else comparator
        }
        val natural = compareBy<Item>({ it.parentIndexNumber ?: 0 }, { it.indexNumber ?: 0 }, { it.sortName })
        val comparator = (chosen.ifEmpty { listOf(natural) } + compareBy<Item> { it.sortName } + compareBy<Item> { it.id }).reduce { x, y -> x.then(y) }
        return items.sortedWith(comparator)
    }

    private fun page(c: Call, a: Account, items: List<Item>, lib: MediaLibrary): JsonObject {
        val start = (c.int("startIndex") ?: 0).coerceAtLeast(0)
        val limit = c.int("limit")?.takeIf { it >= 0 }
        val withSources = c.list("fields").any { it.equals("MediaSources", ignoreCase = true) }
        val slice = items.drop(start).let { if (limit != null) it.take(limit) else it }
        return queryResult(slice.map { dto(it, a, withSources, lib) }, items.size, start)
    }

    private fun queryItems(c: Call, a: Account): JsonObject {
        val lib = library
        val ids = c.list("ids")
        val parentId = c.q("parentId")
        val recursive = c.bool("recursive") == true
        val pool = when {
            ids.isNotEmpty() -> ids.mapNotNull { lib.byId[normId(it)] }
            parentId != null -> item(parentId, a, lib).let { if (recursive) it.descendants() else it.children }
            recursive -> lib.all
            else -> lib.libraries
        }
        return page(c, a, sortItems(filterItems(pool.filter { visible(it, a) }, c, a), c, a), lib)
    }

    /** Items under `parentId` (or everywhere) that a user may see, files only. */
    private fun mediaPool(c: Call, a: Account, lib: MediaLibrary): List<Item> =
        (c.q("parentId")?.let { item(it, a, lib).descendants() } ?: lib.all).filter { !it.kind.isFolder && visible(it, a) }

    private fun changeUserData(c: Call, change: (UserData) -> Unit) {
        val a = target(c)
        val item = item(c.p("itemId"), a)
        val d = state.data(a.id, item.id)
        change(d)
        c.json(userDataDto(item, d))
    }

    /** Playback reports move the resume point; a stop past 90 % marks the item played, like Jellyfin's defaults. */
    private fun reportPlayback(c: Call, stopped: Boolean) {
        val a = c.account!!
        val item = c.body.string("ItemId")?.let { item(it, a) }
        if (item != null) {
            val d = state.data(a.id, item.id)
            val ticks = c.body.long("PositionTicks")
            val runtime = item.runTimeTicks
            d.lastPlayed = Instant.now()
            if (ticks != null) d.positionTicks = ticks
            if (stopped && ticks != null && runtime != null) {
                // Only the 5 % and 90 % limits are applied here, and only when a stop reports both
                // a position and a known runtime. Jellyfin also marks an item as played when it is
                // shorter than its minimum resume duration.
                if (ticks >= runtime * 0.9) {
                    d.played = true
                    d.playCount++
                    d.positionTicks = 0
                } else if (ticks < runtime * 0.05) {
                    d.positionTicks = 0
                }
            }
        }
        c.noContent()
    }

    private fun mediaFile(c: Call): File =
        synchronized(state) { item(c.p("itemId"), c.account) }.file ?: throw HttpError(404, "This item has no file")

    // ---- the maker's household members (/calrolia/members) ----

    /** Whether the call comes from the server's own network: loopback, link-local or a private address. */
    private fun atHome(c: Call): Boolean {
        val a = c.exchange.remoteAddress?.address ?: return false
        val privateV6 = a is Inet6Address && (a.address[0].toInt() and 0xfe) == 0xfc
        return a.isLoopbackAddress || a.isSiteLocalAddress || a.isLinkLocalAddress || privateV6
    }

    /** The household: every user that is neither hidden nor disabled, as the members routes list them. */
    private fun household(): List<Account> = state.accounts.values.filter { !it.isHidden && !it.isDisabled }

    private fun member(id: String): Account? = state.accounts[normId(id)]?.takeIf { !it.isHidden && !it.isDisabled }

    private fun memberDto(a: Account) = buildJsonObject {
        put("id", a.id)
        put("name", a.name)
        put("isAdministrator", a.isAdmin)
        put("hasPassword", a.password.isNotEmpty())
        put("hasPin", a.pin != null)
        put("secret", if (a.pin != null) "pin" else if (a.password.isNotEmpty()) "password" else "none")
        put("avatarUrl", JsonNull)
        put("lastLoginUtc", a.lastLogin?.toString())
    }

    /** A refusal with its status word, the way the members routes say why. */
    private fun refuse(c: Call, status: Int, word: String) = c.json(buildJsonObject { put("status", word) }, status)

    // A write that names its client only in the body (as Emby's do) lands where a read naming it in the query looks.
    private fun displayPreferencesKey(c: Call) = "${target(c).id}|${c.p("id")}|${c.q("client") ?: c.body.string("Client")}"

    init {
        // System
        route("GET", "/System/Info/Public", auth = Auth.NONE) { it.json(publicInfo()) }
        route("GET", "/System/Info") { c ->
            val extra = buildJsonObject {
                put("OperatingSystemDisplayName", System.getProperty("os.name"))
                put("WebSocketPortNumber", port)
                for (flag in listOf("HasPendingRestart", "IsShuttingDown", "SupportsLibraryMonitor", "CanSelfRestart", "CanLaunchWebBrowser", "HasUpdateAvailable")) put(flag, false)
                if (productName == "CalroliaServer") put("CalroliaVersion", version) // the signed-in read of a Calrolia server's own version
            }
            c.json(JsonObject(publicInfo() + extra))
        }
        route("GET POST", "/System/Ping", auth = Auth.NONE) { it.json(JsonPrimitive("Jellyfin Server")) }

        // Users and sign-in
        route("GET", "/Users/Public", auth = Auth.NONE) { c -> c.json(JsonArray(state.accounts.values.filter { !it.isHidden && !it.isDisabled }.map(::user))) }
        route("GET", "/Users") { c ->
            val hidden = c.bool("isHidden")
            val disabled = c.bool("isDisabled")
            c.json(JsonArray(state.accounts.values.filter { (hidden == null || it.isHidden == hidden) && (disabled == null || it.isDisabled == disabled) }.map(::user)))
        }
        route("GET", "/Users/Me") { it.json(user(it.account!!)) }
        route("POST", "/Users/AuthenticateByName", auth = Auth.NONE) { c ->
            val name = c.body.string("Username") ?: throw HttpError(400, "Username is required")
            // Passwords are kept and compared as plain text here, while Jellyfin stores only
            // password hashes.
            val account = state.findUser(name)?.takeIf { it.password == (c.body.string("Pw") ?: "") && !it.isDisabled }
                ?: throw HttpError(401, "Wrong user name or password")
            c.json(authResult(account, c.client))
        }
        route("POST", "/Users/AuthenticateWithQuickConnect", auth = Auth.NONE) { c ->
            val secret = c.body.string("Secret") ?: throw HttpError(400, "Secret is required")
            val request = state.quickConnect[secret] ?: throw HttpError(404, "Unknown Quick Connect secret")
            val account = request.userId?.let { state.accounts[it] } ?: throw HttpError(401, "This Quick Connect code is not approved yet")
            state.quickConnect.remove(secret)
            c.json(authResult(account, request.client))
        }
        route("POST", "/Users/New", auth = Auth.ADMIN) { c ->
            val name = c.body.string("Name")?.trim().orEmpty()
            if (name.isEmpty()) throw HttpError(400, "Name is required")
            if (state.findUser(name) != null) throw HttpError(400, "A user named $name exists")
            c.json(user(state.addUser(name, c.body.string("Password") ?: "", admin = false, hidden = false)))
        }
        route("POST", "/Users/Password", "/Users/{userId}/Password") { c ->
            val me = c.account!!
            val who = (c.path["userId"] ?: c.q("userId"))?.let(::account) ?: me
            if (who != me && !me.isAdmin) throw HttpError(403, "Not allowed to change another user's password")
            if (c.body.bool("ResetPassword") == true) {
                if (!me.isAdmin) throw HttpError(403, "Only an administrator may reset a password")
                who.password = ""
            } else {
                // Your own password always needs the current one; an administrator sets another user's without it.
                if ((who == me || !me.isAdmin) && who.password != (c.body.string("CurrentPw") ?: "")) throw HttpError(403, "The current password is wrong")
                who.password = c.body.string("NewPw") ?: ""
            }
            c.noContent()
        }
        route("POST", "/Users/{userId}/Policy", auth = Auth.ADMIN) { c ->
            val who = account(c.p("userId"))
            who.policy = JsonObject(defaultPolicy(who.isAdmin, who.isHidden) + c.body)
            c.noContent()
        }
        route("GET", "/Users/{userId}") { it.json(user(account(it.p("userId")))) }
        route("DELETE", "/Users/{userId}", auth = Auth.ADMIN) { c ->
            val who = account(c.p("userId"))
            state.accounts.remove(who.id)
            state.sessions.values.removeIf { it.userId == who.id }
            c.noContent()
        }

        // The maker's household members: list, add a profile, switch with a PIN or password, set a PIN, clear a password
        route("GET", "/calrolia/members") { c ->
            c.json(
                buildJsonObject {
                    putJsonArray("members") { household().forEach { add(memberDto(it)) } }
                    put("homeNetwork", atHome(c))
                    put("canAddProfile", atHome(c) && c.account!!.isAdmin)
                },
            )
        }
        route("POST", "/calrolia/members") { c ->
            val name = c.body.string("name")?.trim().orEmpty()
            when {
                !atHome(c) -> refuse(c, 403, "not-on-your-network")
                !c.account!!.isAdmin -> refuse(c, 403, "forbidden")
                name.isEmpty() || name.length > MAX_PROFILE_NAME || name.any { it.isISOControl() || it in "<>/\\" } -> refuse(c, 400, "name-shape")
                state.findUser(name) != null -> refuse(c, 409, "name-taken")
                else -> c.json(memberDto(state.addUser(name, "", admin = false, hidden = false)), 201)
            }
        }
        route("POST", "/calrolia/members/{memberId}/switch") { c ->
            val who = member(c.p("memberId")) ?: throw HttpError(404, "No member ${c.p("memberId")}")
            val now = Instant.now()
            if (who.switchLockedUntil?.isAfter(now) == true) throw HttpError(429, "Too many wrong tries for ${who.name}")
            val secret = c.body.string("secret").orEmpty()
            val pin = who.pin
            val unguarded = pin == null && who.password.isEmpty()
            if (!unguarded && secret != pin && (who.password.isEmpty() || secret != who.password)) {
                who.failedSwitches++
                if (who.failedSwitches >= SWITCH_TRIES) {
                    who.failedSwitches = 0
                    who.switchLockedUntil = now.plusSeconds(SWITCH_LOCK_SECONDS)
                }
                throw HttpError(401, "Wrong PIN or password for ${who.name}")
            }
            who.failedSwitches = 0
            who.switchLockedUntil = null
            // The new session is the same device's: the caller's session names it.
            c.json(authResult(who, c.session?.client ?: c.client))
        }
        route("POST", "/calrolia/members/{memberId}/pin") { c ->
            val me = c.account!!
            val who = member(c.p("memberId"))
            val field = c.body.field("pin")
            val pin = (field as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
            val current = c.body.string("currentSecret") ?: c.body.string("currentPassword")
            val stepUp = who == me && (me.pin != null || me.password.isNotEmpty())
            when {
                !atHome(c) -> refuse(c, 403, "not-on-your-network")
                who == null -> refuse(c, 404, "no-such-member")
                who != me && !me.isAdmin -> refuse(c, 403, "forbidden")
                field == null || (field !is JsonNull && field !is JsonPrimitive) -> refuse(c, 400, "invalid")
                stepUp && (current == null || (current != me.pin && (me.password.isEmpty() || current != me.password))) -> refuse(c, 403, "wrong-password")
                pin != null && !PIN_SHAPE.matches(pin) -> refuse(c, 400, "pin-shape")
                else -> {
                    who.pin = pin
                    c.noContent()
                }
            }
        }
        route("DELETE", "/calrolia/members/{memberId}/password") { c ->
            val me = c.account!!
            val who = member(c.p("memberId"))
            when {
                who == null -> refuse(c, 404, "no-such-member")
                who != me && !me.isAdmin -> refuse(c, 403, "forbidden")
                who.isAdmin -> refuse(c, 409, "owner-keeps-password")
                else -> {
                    who.password = ""
                    c.noContent()
                }
            }
        }

        // Quick Connect
        route("GET", "/QuickConnect/Enabled", auth = Auth.NONE) { it.json(JsonPrimitive(quickConnectEnabled)) }
        route("POST GET", "/QuickConnect/Initiate", auth = Auth.NONE) { c ->
            if (!quickConnectEnabled) throw HttpError(401, "Quick Connect is switched off")
            // A pending request here waits until it is used, with no expiry, while Jellyfin drops
            // Quick Connect requests that wait past its timeout.
            val request = QuickConnectRequest(state.randomHex(32), state.newCode(), c.client, Instant.now())
            state.quickConnect[request.secret] = request
            onQuickConnectCode(request.code)
            c.json(quickConnectDto(request))
        }
        route("GET", "/QuickConnect/Connect", auth = Auth.NONE) { c ->
            val secret = c.q("secret") ?: throw HttpError(400, "secret is required")
            c.json(quickConnectDto(state.quickConnect[secret] ?: throw HttpError(404, "Unknown Quick Connect secret")))
        }
        route("POST", "/QuickConnect/Authorize") { c ->
            val code = c.q("code") ?: throw HttpError(400, "code is required")
            if (!approve(code, target(c))) throw HttpError(404, "No pending Quick Connect code $code")
            c.json(JsonPrimitive(true))
        }

        // Libraries
        route("GET", "/UserViews", "/Users/{userId}/Views") { c ->
            val a = target(c)
            val lib = library
            val views = lib.libraries.filter { visible(it, a) }.map { dto(it, a, lib = lib) }
            c.json(queryResult(views, views.size, 0))
        }
        route("GET", "/Library/MediaFolders", auth = Auth.ADMIN) { c ->
            val lib = library
            c.json(queryResult(lib.libraries.map { dto(it, c.account!!, lib = lib) }, lib.libraries.size, 0))
        }
        route("GET", "/Library/VirtualFolders", auth = Auth.ADMIN) { c ->
            c.json(
                JsonArray(
                    library.libraries.map { lib ->
                        buildJsonObject {
                            put("Name", lib.name)
                            putJsonArray("Locations") { library.locationsOf(lib).forEach { add(it.absolutePath) } }
                            // VirtualFolderInfo takes CollectionTypeOptions, which has no "photos": Jellyfin files photo libraries as homevideos
                            put("CollectionType", lib.collectionType?.replace("photos", "homevideos") ?: "mixed")
                            put("ItemId", lib.id)
                            put("RefreshStatus", "Idle")
                        }
                    },
                ),
            )
        }
        route("POST", "/Library/Refresh", auth = Auth.ADMIN) { c -> rescan().also { c.noContent() } }

        // Items (the literal routes come before /Items/{itemId})
        route("GET", "/Items", "/Users/{userId}/Items") { c -> c.json(queryItems(c, target(c))) }
        route("GET", "/UserItems/Resume", "/Users/{userId}/Items/Resume") { c ->
            val a = target(c)
            val lib = library
            val resumable = filterItems(mediaPool(c, a, lib), c, a)
                .mapNotNull { item -> state.peek(a.id, item.id)?.takeIf { it.positionTicks > 0 && !it.played }?.let { item to it } }
                .sortedByDescending { it.second.lastPlayed ?: Instant.EPOCH }
            c.json(page(c, a, resumable.map { it.first }, lib))
        }
        route("GET", "/Items/Latest", "/Users/{userId}/Items/Latest") { c ->
            val a = target(c)
            val lib = library
            // New items are not grouped here, so each new episode or track comes back on its own.
            // Jellyfin's Latest query groups them under their series or album by default.
            val latest = filterItems(mediaPool(c, a, lib), c, a).sortedByDescending { it.dateCreated }.take(c.int("limit") ?: 20)
            c.json(JsonArray(latest.map { dto(it, a, lib = lib) }))
        }
        route("GET", "/Items/{itemId}", "/Users/{userId}/Items/{itemId}") { c ->
            val a = target(c)
            c.json(dto(item(c.p("itemId"), a), a, withSources = true))
        }
        route("POST GET", "/Items/{itemId}/PlaybackInfo") { c ->
            val item = item(c.p("itemId"), c.account)
            val playSession = state.randomHex(16)
            val maxBps = c.body.long("MaxStreamingBitrate") ?: c.q("maxStreamingBitrate")?.toLongOrNull()
            c.json(
                buildJsonObject {
                    putJsonArray("MediaSources") { if (item.file != null && item.kind.mediaType in setOf("Video", "Audio")) add(playbackSourceDto(item, maxBps, playSession, c.body)) }
                    put("PlaySessionId", playSession)
                },
            )
        }
        route("GET", "/MediaSegments/{itemId}") { c ->
            val segments = mediaSegments(item(c.p("itemId"), c.account), c.list("includeSegmentTypes"))
            c.json(queryResult(segments, segments.size, 0))
        }

        // Per-user data
        route("POST DELETE", "/UserFavoriteItems/{itemId}", "/Users/{userId}/FavoriteItems/{itemId}") { c -> changeUserData(c) { it.isFavorite = c.method == "POST" } }
        route("POST DELETE", "/UserPlayedItems/{itemId}", "/Users/{userId}/PlayedItems/{itemId}") { c ->
            changeUserData(c) {
                it.played = c.method == "POST"
                it.positionTicks = 0
                if (it.played) {
                    it.playCount++
                    it.lastPlayed = c.q("datePlayed")?.let(::parseInstant) ?: Instant.now()
                }
            }
        }
        route("GET POST", "/UserItems/{itemId}/UserData", "/Users/{userId}/Items/{itemId}/UserData") { c ->
            val b = c.body
            changeUserData(c) { d ->
                b.long("PlaybackPositionTicks")?.let { d.positionTicks = it }
                b.long("PlayCount")?.let { d.playCount = it.toInt() }
                b.bool("IsFavorite")?.let { d.isFavorite = it }
                b.bool("Played")?.let { d.played = it }
                b.string("LastPlayedDate")?.let(::parseInstant)?.let { d.lastPlayed = it }
            }
        }
        route("POST", "/Sessions/Playing", "/Sessions/Playing/Progress") { reportPlayback(it, stopped = false) }
        route("POST", "/Sessions/Playing/Stopped") { reportPlayback(it, stopped = true) }
        // Pings and capability reports are accepted and then thrown away, so no session records a
        // client's capabilities here, unlike Jellyfin.
        route("POST", "/Sessions/Playing/Ping", "/Sessions/Capabilities", "/Sessions/Capabilities/Full") { it.noContent() }
        route("POST", "/Sessions/Logout") { c -> state.sessions.remove(c.session!!.token).also { c.noContent() } }
        route("GET", "/DisplayPreferences/{id}") { c -> c.json(state.displayPreferences[displayPreferencesKey(c)] ?: defaultDisplayPreferences(c.p("id"), c.q("client"))) }
        route("POST", "/DisplayPreferences/{id}") { c ->
            state.displayPreferences[displayPreferencesKey(c)] = JsonObject(defaultDisplayPreferences(c.p("id"), c.q("client")) + c.body)
            c.noContent()
        }

        // Images need no sign-in, like Jellyfin's; files and streams do (header or api_key)
        route(
            "GET", "/Items/{itemId}/Images/{imageType}", "/Items/{itemId}/Images/{imageType}/{imageIndex}",
            auth = Auth.NONE, locked = false,
        ) { c ->
            val item = library.byId[normId(c.p("itemId"))] ?: throw HttpError(404, "No item ${c.p("itemId")}")
            val first = (c.path["imageIndex"]?.toIntOrNull() ?: 0) == 0
            val image = when (c.p("imageType").lowercase()) {
                "primary" -> item.image
                "backdrop" -> item.backdrop
                else -> null
            }?.takeIf { first } ?: throw HttpError(404, "${item.name} has no ${c.p("imageType")} image")
            c.file(image, contentTypeOf(image))
        }
        route(
            "GET", "/Videos/{itemId}/stream", "/Videos/{itemId}/stream.{container}", "/Audio/{itemId}/stream",
            "/Audio/{itemId}/stream.{container}", "/Audio/{itemId}/universal", "/Items/{itemId}/File", locked = false,
        ) { c -> if (!busyStreams.refuse(c)) mediaFile(c).let { c.file(it, contentTypeOf(it)) } }
        route("GET", "/Items/{itemId}/Download", locked = false) { c -> mediaFile(c).let { c.file(it, contentTypeOf(it), attachment = true) } }
        route(
            "GET", "/Videos/{itemId}/{sourceId}/Subtitles/{index}/Stream.{format}",
            "/Videos/{itemId}/{sourceId}/Subtitles/{index}/{ticks}/Stream.{format}", auth = Auth.NONE, locked = false,
        ) { c ->
            val item = library.byId[normId(c.p("itemId"))] ?: throw HttpError(404, "No item ${c.p("itemId")}")
            val sub = item.subtitles().getOrNull((c.p("index").toIntOrNull() ?: 0) - 2) ?: throw HttpError(404, "No subtitle ${c.p("index")}")
            // SRT to WebVTT is the only conversion here. A request for any other format gets the
            // subtitle file as stored, while Jellyfin converts between subtitle formats.
            if (c.p("format").equals("vtt", ignoreCase = true) && sub.extension.equals("srt", ignoreCase = true)) {
                c.send(200, srtToVtt(sub.readText()).toByteArray(), "text/vtt; charset=utf-8")
            } else {
                c.file(sub, contentTypeOf(sub))
            }
        }

        // ---- video playback ----
        route("GET", "/Shows/{seriesId}/Episodes") { c ->
            // The series' episodes in season and episode order, from `startItemId` on when given.
            val a = target(c)
            val episodes = item(c.p("seriesId"), a).descendants().filter { it.kind == Kind.EPISODE && visible(it, a) }.sortedBy { it.sortName }
            val from = c.q("startItemId")?.let { id -> episodes.indexOfFirst { it.id == normId(id) }.coerceAtLeast(0) } ?: 0
            c.json(page(c, a, episodes.drop(from), library))
        }
        route("GET", "/Items/{itemId}/RemoteSearch/Subtitles/{language}") { c ->
            val a = c.account!!
            if (!a.isAdmin && a.policy.bool("EnableSubtitleManagement") != true) throw HttpError(403, "Subtitle management is off for this user")
            c.json(JsonArray(subtitleProvider.search(item(c.p("itemId"), a), c.p("language"))))
        }
        route("POST", "/Items/{itemId}/RemoteSearch/Subtitles/{subtitleId}") { c ->
            val a = c.account!!
            if (!a.isAdmin && a.policy.bool("EnableSubtitleManagement") != true) throw HttpError(403, "Subtitle management is off for this user")
            if (!subtitleProvider.download(item(c.p("itemId"), a), c.p("subtitleId"))) throw HttpError(404, "No subtitle ${c.p("subtitleId")}")
            c.noContent()
        }
        route("GET", "/Plugins", auth = Auth.ADMIN) { c -> c.json(JsonArray(subtitleProvider.plugins())) }
        route("GET", "/Packages", auth = Auth.ADMIN) { c -> c.json(JsonArray(subtitleProvider.packages())) }
        route("POST", "/Packages/Installed/{name}", auth = Auth.ADMIN) { c ->
            // The client's path encoding writes a space in the name as '+'.
            if (!subtitleProvider.install(c.p("name").replace('+', ' '))) throw HttpError(404, "No package ${c.p("name")}")
            c.noContent()
        }
        route("DELETE", "/Plugins/{pluginId}", auth = Auth.ADMIN) { c ->
            if (!subtitleProvider.uninstall(c.p("pluginId"))) throw HttpError(404, "No plugin ${c.p("pluginId")}")
            c.noContent()
        }
        route("GET", "/Repositories", auth = Auth.ADMIN) { c -> c.json(JsonArray(subtitleProvider.repositories)) }
        route("POST", "/Repositories", auth = Auth.ADMIN) { c ->
            val list = runCatching { Json.parseToJsonElement(c.exchange.requestBody.readBytes().decodeToString()) as JsonArray }.getOrElse { throw HttpError(400, "The body is not a JSON array") }
            subtitleProvider.repositories = list.map { it as? JsonObject ?: throw HttpError(400, "A repository is not a JSON object") }
            c.noContent()
        }

        // ---- browse ----
        route("GET", "/Genres") { c ->
            val a = target(c)
            val lib = library
            val pool = (c.q("parentId")?.let { item(it, a, lib).descendants() } ?: lib.all).filter { visible(it, a) }
            c.json(genresResult(pool, c))
        }

        // ---- admin ----
        // Jellyfin's own library create/remove, then the maker's admin doors (StandInAdmin.kt). Refusals answer the maker's one word.
        fun adminRoute(methods: String, path: String, locked: Boolean = true, handler: (Call) -> JsonObject?) =
            route(methods, path, auth = Auth.ADMIN, locked = locked) { c ->
                try {
                    handler(c)?.let { c.json(it) } ?: c.noContent()
                } catch (r: AdminRefusal) {
                    c.json(buildJsonObject { put("outcome", r.outcome) }, r.status)
                }
            }
        adminRoute("POST", "/Library/VirtualFolders") { c ->
            admin.create(library, c.q("name"), c.q("collectionType"), c.list("paths"))
            null.also { if (c.bool("refreshLibrary") != false) rescan() }
        }
        adminRoute("DELETE", "/Library/VirtualFolders") { c -> admin.remove(library, c.q("name")).let { rescan(); null } }
        adminRoute("GET", "/calrolia/setup/folders") { admin.setupFolders(library) }
        adminRoute("POST", "/calrolia/library/rename") { c -> admin.rename(library, c.body.string("libraryId"), c.body.string("name")).also { rescan() } }
        adminRoute("POST", "/calrolia/library/roots/add") { c ->
            admin.addRoot(library, c.body.string("libraryId"), c.body.string("root")) { dir ->
                dir.walkTopDown().count { it.isFile && it.extension.lowercase() in VIDEO_EXT + AUDIO_EXT + BOOK_EXT + IMAGE_EXT }
            }.also { rescan() }
        }
        adminRoute("POST", "/calrolia/server/settings") { c -> admin.serverSettings(c.body) }
        adminRoute("GET", "/calrolia/status") { admin.status() }
        adminRoute("GET", "/calrolia/memory") { admin.memory() }
        adminRoute("POST", "/calrolia/scan", locked = false) { _ ->
            val roots = synchronized(state) { library.libraries.flatMap { library.locationsOf(it) } }
            buildJsonObject { put("status", if (admin.startScan(roots, ::rescan)) "started" else "already-running") }
        }
        adminRoute("GET", "/calrolia/backup") { admin.backup() }
        adminRoute("POST", "/calrolia/backup") { _ ->
            val folders = admin.snapshot() ?: library.libraries.map { LibraryFolder(it.id, it.name, it.collectionType, library.locationsOf(it).toMutableList()) }
            admin.takeBackup(backupContent(admin, folders, state.accounts.values))
        }
        adminRoute("POST", "/calrolia/backup/settings") { c -> admin.backupSettings(c.body) }
        // To anyone signed in: a member approves a waiting code as themselves (Settings' Quick Connect page).
        route("GET", "/calrolia/quickconnect/pending") { c -> c.json(pendingQuickConnect(state.quickConnect.values)) }
        // ---- trakt (purchased titles) ----
        route("GET", "/calrolia/purchases", auth = Auth.NONE, locked = false) { c ->
            purchaseList(mediaDir).let { (status, text, type) -> c.send(status, text.toByteArray(), type) }
        }


        // ---- newserver ----
        // The first-run wizard of a server started fresh (StandInNewServer.kt); closed once complete.
        route("GET", "/Startup/Configuration", auth = Auth.NONE) { c -> startup.requireOpen(); c.json(startup.configuration(admin)) }
        route("POST", "/Startup/Configuration", auth = Auth.NONE) { c -> startup.requireOpen(); startup.configure(admin, c.body); c.noContent() }
        route("GET", "/Startup/User", auth = Auth.NONE) { c -> startup.requireOpen(); c.json(startup.firstUser(state)) }
        route("POST", "/Startup/User", auth = Auth.NONE) { c -> startup.requireOpen(); startup.setFirstUser(state, c.body); c.noContent() }
        route("POST", "/Startup/Complete", auth = Auth.NONE) { c -> startup.requireOpen(); startup.complete(state); c.noContent() }

        // ---- nas ----
        // The maker's claim of the server for a Calrolia account (StandInClaim.kt), by its administrator.
        route("GET", "/calrolia/claim", auth = Auth.ADMIN) { c -> c.json(claim.read()) }
        route("POST", "/calrolia/claim", auth = Auth.ADMIN) { c -> claim.claim(c.body, serverName).let { (status, body) -> c.json(body, status) } }

        // ---- emby ----
        // Emby's user writes (StandInEmby.kt), which its away identity uses: rename by posting the user back, delete by POST.
        route("POST", "/Users/{userId}", auth = Auth.ADMIN) { c -> state.renameAccount(account(c.p("userId")), c.body); c.noContent() }
        route("POST", "/Users/{userId}/Delete", auth = Auth.ADMIN) { c -> state.removeAccount(account(c.p("userId"))); c.noContent() }
    }

    /** The control plane where `/calrolia/claim` redeems codes: CALROLIA_CONTROL_PLANE_URL, unless set here. */
    @Volatile var controlPlaneUrl: String? = System.getenv("CALROLIA_CONTROL_PLANE_URL")
    private val claim = StandInClaim { controlPlaneUrl }
}

internal fun parseInstant(text: String): Instant? =
    runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(text).toInstant(ZoneOffset.UTC) }.getOrNull()

/**
 * The purchase list brought in on this computer (status, body, type): purchases.json at the top of [mediaDir], else
 * the hub's own "no list" answer. The companion, on the hub's port, answers the same.
 */
internal fun purchaseList(mediaDir: File): Triple<Int, String, String> {
    val list = File(mediaDir, "purchases.json")
    return if (list.isFile) Triple(200, list.readText(), "application/json")
    else Triple(404, buildJsonObject { put("product", "calrolia-hub"); put("error", "no purchase list has been brought in") }.toString(), "application/json; charset=utf-8")
}

private const val MAX_PROFILE_NAME = 32
private val PIN_SHAPE = Regex("[0-9]{4,10}")

/** Wrong secrets in a row before a member switch is refused for [SWITCH_LOCK_SECONDS]. */
private const val SWITCH_TRIES = 5
private const val SWITCH_LOCK_SECONDS = 15 * 60L

private const val USAGE = """Jellyfin stand-in for Calrolia (development and tests)

  --make-sample DIR         write a small sample media folder to DIR (then exit, unless --media is given)
  --media DIR               serve DIR: one library per top-level folder (films, shows, music, photos, comics, …)
  --port N                  HTTP port (default 8096)
  --bind ADDR               address to listen on, HTTP and UDP (default 127.0.0.1; 0.0.0.0 for the LAN)
  --discovery-port N|off    UDP discovery port (default 7359)
  --name NAME               server name (default "Calrolia Stand-in")
  --version V               version in /System/Info/Public (default 10.10.7; from 10.11.11 the intro skip plugin can be set up)
  --product NAME            product name in /System/Info/Public (default "Jellyfin Server"; CalroliaServer for the maker's server)
  --user NAME:PASSWORD[:admin]   a user (repeatable); replaces the default alice/bob/kid
  --approve-quick-connect   approve each Quick Connect code for the first user after about 2 s
  --verbose                 log every request to stderr
  --busy-streams N          refuse the first N stream requests as "server busy" (503, Retry-After 5)
  --fresh                   a server never set up (product CalroliaServer, no users, no libraries, /Startup/* open)"""

fun main(args: Array<String>) {
    val opts = MediaStandInArgs(USAGE, port = 8096, name = "Calrolia Stand-in", discoveryPort = 7359)
    var product = "Jellyfin Server"
    var version = JellyfinStandIn.VERSION
    var approve = false
    var verbose = false
    var busy = 0
    var fresh = false
    val users = mutableListOf<StandInUser>()
    val dir = opts.read(args) { arg ->
        when (arg) {
            "--product" -> product = value(arg)
            "--version" -> version = value(arg)
            "--user" -> value(arg).split(':').let { users += StandInUser(it[0], it.getOrElse(1) { "" }, isAdministrator = it.getOrNull(2) == "admin") }
            "--approve-quick-connect" -> approve = true
            "--verbose" -> verbose = true
            "--busy-streams" -> busy = number(arg)
            "--fresh" -> fresh = true.also { product = "CalroliaServer" }
            else -> return@read false
        }
        true
    } ?: return
    val accounts = if (fresh) emptyList() else users.ifEmpty { JellyfinStandIn.DEFAULT_USERS }
    lateinit var server: JellyfinStandIn
    val onCode: (String) -> Unit = { code ->
        println("Quick Connect code: $code")
        if (approve) {
            Thread {
                Thread.sleep(2_000)
                if (server.authorizeQuickConnect(code, accounts.first().name)) println("Quick Connect code $code approved for ${accounts.first().name}")
            }.apply { isDaemon = true }.start()
        }
    }
    server = JellyfinStandIn.start(dir, opts.port, opts.discoveryPort, accounts, opts.bind, opts.name, onCode, verbose, productName = product, fresh = fresh)
    if (busy > 0) server.refuseStreams(busy)
    server.version = version
    println("Jellyfin stand-in \"${opts.name}\" serving ${dir.absolutePath} at ${server.baseUrl}")
    server.discoveryPort?.let { println("Discovery: UDP ${opts.bind}:$it answers \"$DISCOVERY_QUESTION\"") }
    println("Users: " + accounts.joinToString { u -> u.name + (if (u.password.isEmpty()) " (no password)" else " / " + u.password) + (if (u.isAdministrator) " (administrator)" else "") })
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    CountDownLatch(1).await()
}

/**
 * Answers [ex] through the first of [routes] matching its method (HEAD as GET) and path, handing the call to [dispatch];
 * no match is a 404, an [HttpError] its status with the message as plain text, any other failure a 500. The Plex
 * stand-in serves its routes through this too.
 */
internal fun serveRoutes(ex: HttpExchange, routes: List<Route>, logRequests: Boolean, log: (String) -> Unit, dispatch: (Route, Call) -> Unit) {
    try {
        if (logRequests) log("${ex.requestMethod} ${ex.requestURI}")
        val method = ex.requestMethod.uppercase().let { if (it == "HEAD") "GET" else it }
        val rawPath = ex.requestURI.rawPath
        for (route in routes) {
            if (route.method != method) continue
            val m = route.regex.matchEntire(rawPath) ?: continue
            dispatch(route, Call(ex, route.names.zip(m.groupValues.drop(1).map(::decode)).toMap()))
            return
        }
        throw HttpError(404, "No such route in the stand-in")
    } catch (e: HttpError) {
        log("${e.status} ${ex.requestMethod} ${ex.requestURI}: ${e.message}")
        runCatching { Call(ex, emptyMap()).send(e.status, e.message.orEmpty().toByteArray(), "text/plain; charset=utf-8") }
    } catch (e: Exception) {
        log("500 ${ex.requestMethod} ${ex.requestURI}: ${e.stackTraceToString()}")
        runCatching { Call(ex, emptyMap()).send(500, e.toString().toByteArray(), "text/plain; charset=utf-8") }
    } finally {
        ex.close()
    }
}
