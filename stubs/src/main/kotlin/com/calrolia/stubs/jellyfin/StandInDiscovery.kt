// A stand-in for a Jellyfin server, for development and tests (not a Jellyfin implementation).
// This file answers the UDP discovery datagram "who is JellyfinServer?" the way a Jellyfin server does.
package com.calrolia.stubs.jellyfin

import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

internal const val DISCOVERY_QUESTION = "who is JellyfinServer?"

internal class DiscoveryResponder(
    bind: InetAddress,
    requestedPort: Int,
    private val reply: () -> String,
    private val log: (String) -> Unit,
    /** The text a datagram must hold to be answered (the Emby stand-in asks "who is EmbyServer?"; the Plex stand-in's GDM asks another question). */
    private val question: String = DISCOVERY_QUESTION,
) : Closeable {
    private val socket = DatagramSocket(null).apply {
        reuseAddress = true
        bind(InetSocketAddress(bind, requestedPort))
    }

    val port: Int get() = socket.localPort

    init {
        Thread(::loop, "jellyfin-stand-in-discovery").apply { isDaemon = true }.start()
    }

    private fun loop() {
        val buffer = ByteArray(1024)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (e: IOException) {
                if (socket.isClosed) return else continue
            }
            val text = String(packet.data, 0, packet.length, Charsets.UTF_8)
            if (!text.contains(question, ignoreCase = true)) continue
            val bytes = reply().toByteArray()
            runCatching { socket.send(DatagramPacket(bytes, bytes.size, packet.socketAddress)) }
                .onFailure { log("Discovery reply to ${packet.socketAddress} failed: $it") }
        }
    }

    override fun close() = socket.close()
}
