// A stand-in for an Emby server, for development and tests (not an Emby implementation).
// Emby and Jellyfin share the MediaBrowser API the client calls (X-Emby-Token, AuthenticateByName
// with Pw, /Users/{u}/Items, PlaybackInfo, /Audio/{id}/universal, PlayedItems, UserData), so this
// runs the Jellyfin stand-in over the same media folder as "Emby Server" and answers Emby's own
// LAN discovery datagram, "who is EmbyServer?".
package com.calrolia.stubs.emby

import com.calrolia.stubs.jellyfin.DiscoveryResponder
import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.StandInUser
import com.calrolia.stubs.jellyfin.makeSampleMedia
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
    var media: File? = null
    var sample: File? = null
    var port = 8096
    var discoveryPort: Int? = 7359
    var bind = "127.0.0.1"
    var name = "Calrolia Emby Stand-in"
    val rest = args.iterator()
    fun fail(message: String): Nothing {
        System.err.println(message + "\n" + USAGE)
        kotlin.system.exitProcess(2)
    }
    fun value(flag: String): String = if (rest.hasNext()) rest.next() else fail("$flag needs a value")
    while (rest.hasNext()) {
        when (val arg = rest.next()) {
            "--media" -> media = File(value(arg))
            "--make-sample" -> sample = File(value(arg))
            "--port" -> port = value(arg).toIntOrNull() ?: fail("--port needs a number")
            "--discovery-port" -> discoveryPort = value(arg).let { if (it == "off") null else it.toIntOrNull() ?: fail("--discovery-port needs a number or off") }
            "--bind" -> bind = value(arg)
            "--name" -> name = value(arg)
            "--help", "-h" -> return println(USAGE)
            else -> fail("Unknown option $arg")
        }
    }
    sample?.let {
        makeSampleMedia(it)
        println("Sample media folder written to ${it.absolutePath}")
    }
    val dir = media ?: if (sample != null) return else fail("--media DIR is required")
    val standIn = EmbyStandIn.start(dir, port, discoveryPort, bindAddress = bind, serverName = name)
    println("Emby stand-in \"$name\" serving ${dir.absolutePath} at ${standIn.baseUrl}")
    standIn.discoveryPort?.let { println("Discovery: UDP $bind:$it answers \"$EMBY_DISCOVERY_QUESTION\"") }
    println("Users: " + JellyfinStandIn.DEFAULT_USERS.joinToString { u -> u.name + (if (u.password.isEmpty()) " (no password)" else " / " + u.password) })
    Runtime.getRuntime().addShutdownHook(Thread { standIn.close() })
    CountDownLatch(1).await()
}
