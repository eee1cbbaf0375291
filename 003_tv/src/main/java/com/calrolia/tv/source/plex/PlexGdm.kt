/*
 * Finds media servers on the local network by sending a fixed search datagram to each target
 * address on each port, then collecting replies until a deadline passes or a server limit is
 * reached. gdmTargets chooses the addresses and sendProbes sends the datagrams. parseGdmReply
 * turns a reply's status line and headers into a GdmServer. probeGdmServers drives the loop and
 * keeps one entry per machine identifier. Any failure ends discovery quietly and returns whatever
 * was collected so far.
 */
package com.calrolia.tv.source.plex

import com.calrolia.tv.source.discoveryHostTargets
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException

// Unauthenticated Plex local discovery.

const val GDM_SERVER_CONTENT_TYPE = "plex/media-server"

// GDM ports probed by default; each target gets one datagram per port.
val GDM_SERVER_PORTS: List<Int> = listOf(32414, 32410)
const val GDM_SEARCH = "M-SEARCH * HTTP/1.0\r\n\r\n"

// Multicast group probed in addition to the broadcast addresses.
const val GDM_MULTICAST = "239.0.0.250"
private const val DEFAULT_PLEX_PORT = 32400
private const val RECEIVE_SLICE_MS = 250

fun parseGdmReply(text: String, sourceIp: String): GdmServer? {
    // The base URL is built from this address, so a blank address yields nothing.
    if (sourceIp.isBlank()) return null
    val lines = text.trim().lines()
    val status = lines.firstOrNull()?.trim().orEmpty()
    // For example, "HTTP/1.0 200 OK" passes.
    if (!status.startsWith("HTTP/") || !status.contains(" 200")) return null
    val headers = buildMap {
        lines.drop(1).forEach { line ->
            val idx = line.indexOf(':')
            if (idx > 0) {
                // Header names are lowercased so lookups ignore case. A repeated header keeps its
                // last value, and lines with no colon or a leading colon are skipped.
                put(line.substring(0, idx).trim().lowercase(), line.substring(idx + 1).trim())
            }
        }
    }

    if (!headers["content-type"].equals(GDM_SERVER_CONTENT_TYPE, ignoreCase = true)) return null
    val machine = headers["resource-identifier"]?.takeIf { it.isNotBlank() } ?: return null
    val port = headers["port"]?.trim()?.toIntOrNull()?.takeIf { it in 1..65535 } ?: DEFAULT_PLEX_PORT
    val name = headers["name"]?.takeIf { it.isNotBlank() } ?: sourceIp
    return GdmServer(
        name = name,
        machineIdentifier = machine,
        baseUrl = "http://$sourceIp:$port",
        version = headers["version"]?.takeIf { it.isNotBlank() },
    )
}

/** Short, bounded discovery. Missing network permission/capability simply yields no candidates. */
fun probeGdmServers(
    timeoutMs: Long,
    maxServers: Int,
    ports: List<Int> = GDM_SERVER_PORTS,
    targets: () -> List<InetAddress> = ::gdmTargets,
): List<GdmServer> {
    val servers = LinkedHashMap<String, GdmServer>()
    runCatching {
        DatagramSocket().use { socket ->
            socket.broadcast = true
            // Each receive waits at most 250 ms, so the loop keeps rechecking the deadline and the
            // resend point.
            socket.soTimeout = RECEIVE_SLICE_MS
            val deadline = now() + timeoutMs
            val gdmTargets = targets()
            sendProbes(socket, gdmTargets, ports)
            var resent = false
            while (now() < deadline && servers.size < maxServers) {
                // Probe once more when half of the timeout has passed.
                if (!resent && now() >= deadline - timeoutMs / 2) {
                    sendProbes(socket, gdmTargets, ports)
                    resent = true
                }
                // A reply longer than 2048 bytes is cut off at the buffer size.
                val buf = ByteArray(2048)
                val packet = DatagramPacket(buf, buf.size)
                try {
                    socket.receive(packet)
                } catch (e: SocketTimeoutException) {
                    continue
                }
                val reply = String(packet.data, 0, packet.length, Charsets.UTF_8)
                val server = parseGdmReply(reply, packet.address?.hostAddress.orEmpty()) ?: continue
                // The first reply per machine wins, and results keep their arrival order.
                servers.putIfAbsent(server.machineIdentifier, server)
            }
        }
    }
    return servers.values.toList()
}

fun gdmTargets(): List<InetAddress> {
    // A non-null host-supplied list, even an empty one, replaces the computed targets entirely.
    discoveryHostTargets()?.let { return it }
    // The set drops duplicates while keeping this order: the limited broadcast address, then
    // per-interface broadcasts, then the multicast group.
    val out = LinkedHashSet<InetAddress>()
    runCatching {
        out.add(InetAddress.getByName("255.255.255.255"))
    }
    runCatching {
        NetworkInterface.getNetworkInterfaces().asSequence()
            .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
            .forEach { nic ->
                nic.interfaceAddresses.forEach { interfaceAddress ->
                    interfaceAddress.broadcast?.let(out::add)
                }
            }
    }
    runCatching { out.add(InetAddress.getByName(GDM_MULTICAST)) }
    return out.toList()
}

private fun sendProbes(
    socket: DatagramSocket,
    targets: List<InetAddress>,
    ports: List<Int>,
) {
    val payload = GDM_SEARCH.toByteArray(Charsets.UTF_8)
    targets.forEach { target ->
        ports.forEach { port ->
            runCatching {
                socket.send(DatagramPacket(payload, payload.size, target, port))
            }
        }
    }
}

private fun now(): Long = System.currentTimeMillis()
