// A stand-in for an Emby server, for development and tests (not an Emby implementation).
// Emby and Jellyfin share the MediaBrowser API the client calls (X-Emby-Token, AuthenticateByName
// with Pw, /Users/{u}/Items, PlaybackInfo, /Audio/{id}/universal, PlayedItems, UserData), so this
// runs the Jellyfin stand-in over the same media folder as "Emby Server" and answers Emby's own
// LAN discovery datagram, "who is EmbyServer?".
package com.calrolia.stubs.emby

import com.calrolia.stubs.jellyfin.DiscoveryResponder
import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.StandInUser
import com.calrolia.stubs.jellyfin.MediaStandInArgs
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** What an Emby client broadcasts to find servers. */
const val EMBY_DISCOVERY_QUESTION = "who is EmbyServer?"

class EmbyStandIn private constructor(
    /** The server that answers HTTP. */
    val server: JellyfinStandIn,
    bind: InetAddress,
    discoveryPort: Int?,
    log: (String) -> Unit,
) : Closeable {
    private val discovery: DiscoveryResponder? = discoveryPort?.let {
        DiscoveryResponder(bind, it, ::discoveryReply, log, question = EMBY_DISCOVERY_QUESTION)
    }

    val baseUrl: String get() = server.baseUrl

    /** The UDP port discovery answers on, or null when discovery is off. */
    val discoveryPort: Int? get() = discovery?.port

    /** Emby's discovery reply: where the server is, its id and its name. */
    private fun discoveryReply(): String = JsonObject(
        mapOf("Address" to JsonPrimitive(baseUrl), "Id" to JsonPrimitive(server.serverId), "Name" to JsonPrimitive(server.serverName)),
    ).toString()

    override fun close() {
        discovery?.close()
        server.close()
    }

    companion object {
        const val PRODUCT_NAME = "Emby Server"

        /** Serves [mediaDir] on [httpPort] (0 picks a free one); [discoveryPort] null means no UDP discovery, 0 a free port. */
        fun start(
            mediaDir: File,
            httpPort: Int = 0,
            discoveryPort: Int? = null,
            users: List<StandInUser> = JellyfinStandIn.DEFAULT_USERS,
            bindAddress: String = "127.0.0.1",
            serverName: String = "Calrolia Emby Stand-in",
            log: (String) -> Unit = { System.err.println("[emby-stand-in] $it") },
        ): EmbyStandIn {
            val server = JellyfinStandIn.start(mediaDir, httpPort, null, users, bindAddress, serverName, log = log, productName = PRODUCT_NAME)
            return runCatching { EmbyStandIn(server, InetAddress.getByName(bindAddress), discoveryPort, log) }
                .getOrElse { server.close(); throw it }
        }
    }
}

private const val USAGE = """Emby stand-in: serves a media folder as an Emby server does, for Calrolia.
  --media DIR            the media folder (subfolders become libraries)
  --make-sample DIR      write a sample media folder first
  --port N               HTTP port (default 8096)
  --discovery-port N|off UDP discovery port (default 7359)
  --bind ADDRESS         address to listen on (default 127.0.0.1)
  --name NAME            the server's name"""

fun main(args: Array<String>) {
    val opts = MediaStandInArgs(USAGE, port = 8096, name = "Calrolia Emby Stand-in", discoveryPort = 7359)
    val dir = opts.read(args) ?: return
    val (bind, name) = opts.bind to opts.name
    val standIn = EmbyStandIn.start(dir, opts.port, opts.discoveryPort, bindAddress = bind, serverName = name)
    println("Emby stand-in \"$name\" serving ${dir.absolutePath} at ${standIn.baseUrl}")
    standIn.discoveryPort?.let { println("Discovery: UDP $bind:$it answers \"$EMBY_DISCOVERY_QUESTION\"") }
    println("Users: " + JellyfinStandIn.DEFAULT_USERS.joinToString { u -> u.name + (if (u.password.isEmpty()) " (no password)" else " / " + u.password) })
    Runtime.getRuntime().addShutdownHook(Thread { standIn.close() })
    CountDownLatch(1).await()
}
