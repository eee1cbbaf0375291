package com.calrolia.tv.source.emby

import com.calrolia.tv.source.discoveryHostTargets
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.net.URI

/**
 * Wire protocol for the classic Emby server UDP LAN-discovery beacon.
 *
 * A client broadcasts [EMBY_DISCOVERY_MESSAGE] to [EMBY_DISCOVERY_PORT]; every
 * Emby server on the segment answers with a JSON [EmbyDiscoveryReply]
 * describing itself. The broadcast targets both the limited broadcast address
 * and each active interface's directed broadcast.
 *
 * [parseEmbyDiscoveryReply] is pure and needs no sockets; [probeEmbyServers]
 * does the actual UDP I/O.
 */

/** UDP port the classic Emby server's discovery responder listens on. */
const val EMBY_DISCOVERY_PORT = 7359

/** Default Emby HTTP port, substituted when a reply's advertised address omits one. */
const val DEFAULT_EMBY_PORT = 8096

/** The constant probe payload. */
const val EMBY_DISCOVERY_MESSAGE = "who is EmbyServer?"

/**
 * Parse a single discovery reply.
 *
 * @param text the raw datagram payload (a JSON object).
 * @param sourceIp the datagram's sender address — used to build
 *   [EmbyDiscoveredServer.baseUrl] via [reachableAddress].
 * @return the parsed server, or `null` if [sourceIp] is blank or [text] is not
 *   a usable reply (not JSON, or missing its `Id`). A missing `Name` falls back
 *   to [sourceIp].
 */
fun parseEmbyDiscoveryReply(text: String, sourceIp: String): EmbyDiscoveredServer? {
    if (sourceIp.isBlank()) return null
    val reply = runCatching { EmbyJson.decode(EmbyDiscoveryReply.serializer(), text) }.getOrNull()
        ?: return null
    val id = reply.id?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val name = reply.name?.trim()?.takeIf { it.isNotEmpty() } ?: sourceIp
    return EmbyDiscoveredServer(
        name = name,
        serverId = id,
        baseUrl = reachableAddress(reply.address, sourceIp),
        advertisedAddress = reply.address,
    )
}

/**
 * The address the caller should treat as reachable.
 *
 * When the advertised [advertised] address names the reply's own sender
 * [sourceIp], it is returned as is (without trailing slashes). Otherwise the
 * sender IP is used, keeping the advertised scheme and port where valid
 * (defaulting to `http` and [DEFAULT_EMBY_PORT], or 443 for `https`).
 */
fun reachableAddress(advertised: String?, sourceIp: String): String {
    val raw = advertised?.trim().orEmpty()
    val uri = runCatching { URI(if (raw.startsWith("http", ignoreCase = true)) raw else "http://$raw") }
        .getOrNull()
    val scheme = uri?.scheme?.lowercase()?.takeIf { it == "http" || it == "https" } ?: "http"
    val port = uri?.port?.takeIf { it in 1..65535 } ?: if (scheme == "https") 443 else DEFAULT_EMBY_PORT
    val host = uri?.host?.trim()?.takeIf { it.isNotEmpty() }

    if (host != null && host.equals(sourceIp, ignoreCase = true)) {
        return raw.trimEnd('/')
    }
    // IPv6 literals need brackets inside a URL.
    val displayHost = if (sourceIp.contains(':')) "[$sourceIp]" else sourceIp
    return "$scheme://$displayHost:$port"
}

private const val RECEIVE_SLICE_MS = 250

/**
 * Broadcast [EMBY_DISCOVERY_MESSAGE] to every address from [targets] on [port],
 * then gather every parseable reply received within [timeoutMs], stopping early
 * once [maxServers] servers are found.
 *
 * Deduplicates by [EmbyDiscoveredServer.serverId]; first-heard wins. Returns the
 * gathered servers (empty when none answered); never throws on network failure.
 */
fun probeEmbyServers(
    timeoutMs: Long,
    maxServers: Int,
    port: Int = EMBY_DISCOVERY_PORT,
    targets: () -> List<InetAddress> = ::embyDiscoveryTargets,
): List<EmbyDiscoveredServer> {
    val results = LinkedHashMap<String, EmbyDiscoveredServer>()
    // Socket failures end the probe but keep whatever was already gathered.
    runCatching {
        DatagramSocket().use { socket ->
            socket.broadcast = true
            // Each receive blocks at most 250 ms, so the loop keeps checking the deadline and the
            // resend point; it can end up to one slice past the deadline.
            socket.soTimeout = RECEIVE_SLICE_MS
            val deadline = now() + timeoutMs
            val addresses = targets()

            // One broadcast volley up front, then a single follow-up volley half
            // way through the window to catch a server that missed the first.
            sendProbes(socket, addresses, port)
            var resent = false
            // With maxServers at zero or below, the first volley is still sent but nothing is
            // received, so the result is empty.
            while (now() < deadline && results.size < maxServers) {
                // The second volley goes out once half the window remains; with timeoutMs 2000
                // that is about 1000 ms in.
                if (!resent && now() >= deadline - timeoutMs / 2) {
                    sendProbes(socket, addresses, port)
                    resent = true
                }
                // A fresh 2048-byte buffer is used per packet; a longer reply is truncated to 2048
                // bytes.
                val packet = DatagramPacket(ByteArray(2048), 2048)
                try {
                    socket.receive(packet)
                } catch (e: SocketTimeoutException) {
                    continue
                }
                val text = String(packet.data, 0, packet.length, Charsets.UTF_8)
                val source = packet.address?.hostAddress.orEmpty()
                val server = parseEmbyDiscoveryReply(text, source) ?: continue
                // A server may answer several targets and both volleys; the first reply is kept,
                // and the map keeps arrival order.
                results.putIfAbsent(server.serverId, server)
            }
        }
    }
    return results.values.toList()
}

/**
 * Broadcast targets: the limited broadcast address plus each active,
 * non-loopback interface's directed (subnet) broadcast.
 */
fun embyDiscoveryTargets(): List<InetAddress> {
    discoveryHostTargets()?.let { return it }
    val targets = LinkedHashSet<InetAddress>()
    runCatching { targets.add(InetAddress.getByName("255.255.255.255")) }
    runCatching {
        val interfaces = NetworkInterface.getNetworkInterfaces() ?: return@runCatching
        for (nic in interfaces) {
            // An interface whose state cannot be read is skipped.
            if (!runCatching { nic.isUp && !nic.isLoopback }.getOrDefault(false)) continue
            for (ifaceAddress in nic.interfaceAddresses) {
                // IPv6 addresses have no broadcast, so only IPv4 subnets add targets.
                ifaceAddress.broadcast?.let { targets.add(it) }
            }
        }
    }
    return targets.toList()
}

private fun sendProbes(socket: DatagramSocket, targets: List<InetAddress>, port: Int) {
    val payload = EMBY_DISCOVERY_MESSAGE.toByteArray(Charsets.UTF_8)
    for (target in targets) {
        // A failed send to one target does not stop the others.
        runCatching { socket.send(DatagramPacket(payload, payload.size, target, port)) }
    }
}

private fun now(): Long = System.currentTimeMillis()
