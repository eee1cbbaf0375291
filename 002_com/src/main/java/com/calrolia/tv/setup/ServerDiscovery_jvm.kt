package com.calrolia.tv.setup

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jellyfin.sdk.model.api.ServerDiscoveryInfo

private const val RECEIVE_SLICE_MS = 250

/**
 * Broadcasts [DISCOVERY_MESSAGE] and collects the Jellyfin servers that answer
 * within [timeoutMs], de-duplicated by [ServerDiscoveryInfo.id] and capped at
 * [maxServers]. Best-effort end to end: any network failure (no
 * broadcast-capable interface, socket error) yields whatever was collected,
 * possibly nothing, and never throws.
 *
 * The request is broadcast twice over the whole window on every usable
 * interface's broadcast addresses plus the limited broadcast address.
 */
public suspend fun probeLocalServers(timeoutMs: Long, maxServers: Int): List<ServerDiscoveryInfo> =
    withContext(Dispatchers.IO) {
        val found = LinkedHashMap<String, ServerDiscoveryInfo>()
        try {
            DatagramSocket().use { socket ->
                socket.broadcast = true
                // Caps each blocking receive so the deadline and the server cap are rechecked
                // about four times a second.
                socket.soTimeout = RECEIVE_SLICE_MS
                val deadline = now() + timeoutMs
                sendProbes(socket)
                var resent = false
                while (now() < deadline && found.size < maxServers) {
                    // The second probe goes out once half the window has passed, e.g. 2500 ms into
                    // a 5000 ms timeout.
                    if (!resent && now() >= deadline - timeoutMs / 2) {
                        sendProbes(socket)
                        resent = true
                    }
                    // Replies longer than 1024 bytes are truncated and then fail to parse.
                    val packet = DatagramPacket(ByteArray(1024), 1024)
                    try {
                        socket.receive(packet)
                    } catch (_: SocketTimeoutException) {
                        continue
                    }
                    val info = parseDiscoveryReply(
                        String(packet.data, 0, packet.length, Charsets.UTF_8),
                    ) ?: continue
                    // The first reply per id wins, and LinkedHashMap keeps arrival order.
                    found.putIfAbsent(info.id, info)
                }
            }
        } catch (_: Throwable) {
            // Network unavailable — best-effort discovery finds nothing.
        }
        found.values.toList()
    }

private fun sendProbes(socket: DatagramSocket) {
    val payload = DISCOVERY_MESSAGE.toByteArray(Charsets.UTF_8)
    val targets = buildSet {
        runCatching { add(InetAddress.getByName("255.255.255.255")) }
        runCatching {
            NetworkInterface.getNetworkInterfaces().iterator().forEach { nic ->
                if (runCatching { nic.isUp && !nic.isLoopback }.getOrDefault(false)) {
                    nic.interfaceAddresses.forEach { ifAddr ->
                        ifAddr.broadcast?.let { add(it) }
                    }
                }
            }
        }
    }
    // A failed send to one address does not stop the rest.
    targets.forEach { address ->
        runCatching {
            socket.send(DatagramPacket(payload, payload.size, address, DISCOVERY_PORT))
        }
    }
}

private fun now(): Long = System.currentTimeMillis()
