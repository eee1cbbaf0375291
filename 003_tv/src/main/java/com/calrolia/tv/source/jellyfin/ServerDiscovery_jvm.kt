package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.source.discoveryHostTargets
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketTimeoutException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jellyfin.sdk.model.api.ServerDiscoveryInfo

private const val RECEIVE_SLICE_MS = 250 // receive wakes this often to check the deadline
private const val PROBE_TIMEOUT_MS = 400 // TCP reachability probe connect timeout
private const val RESOLVE_BUDGET_MS = 1_200L // overall reachability-swap budget per discovery call

/**
 * Broadcasts a discovery probe and collects replies for [timeoutMs]
 * (re-sending the probe at the halfway point), deduplicated by server
 * [info.id][ServerDiscoveryInfo.id] and capped at [maxServers] distinct servers.
 *
 * Each reply's advertised [address][ServerDiscoveryInfo.address] is checked
 * against the IP the reply arrived from ([resolveDiscoveredAddress]) before
 * it is returned.
 */
actual suspend fun probeLocalServers(
    timeoutMs: Long,
    maxServers: Int,
): List<ServerDiscoveryInfo> =
    withContext(Dispatchers.IO) {
        // Insertion order keeps servers in first-reply order; each value pairs the reply with the
        // IP it came from.
        val found = LinkedHashMap<String, Pair<ServerDiscoveryInfo, String>>()
        runCatching {
            DatagramSocket().use { socket -> // bound to an ephemeral port
                socket.broadcast = true
                socket.soTimeout = RECEIVE_SLICE_MS
                val deadline = now() + timeoutMs
                sendProbes(socket)
                var resent = false
                while (now() < deadline && found.size < maxServers) {
                    // Resends once, after half the window has passed. With timeoutMs = 5000, the
                    // second probe goes out about 2500 ms in.
                    if (!resent && now() >= deadline - timeoutMs / 2) {
                        sendProbes(socket)
                        resent = true
                    }
                    // A new 1024-byte buffer is used for each receive, so longer replies are cut
                    // off at 1024 bytes.
                    val datagram = DatagramPacket(ByteArray(1024), 1024)
                    try {
                        socket.receive(datagram)
                    } catch (_: SocketTimeoutException) {
                        // A timed-out slice only loops back, so the deadline and the resend are
                        // checked every 250 ms.
                        continue
                    }
                    val reply =
                        parseDiscoveryReply(
                            datagram.data.decodeToString(0, 0 + datagram.length),
                        ) ?: continue
                    // putIfAbsent keeps the first reply per server id, so later duplicates don't
                    // replace its sender IP.
                    found.putIfAbsent(reply.id, reply to datagram.address?.hostAddress.orEmpty())
                }
            }
        }
        // This runs outside runCatching, so replies gathered before a socket error are still
        // resolved.
        resolveAddresses(found.values.toList())
    }

/** Per-candidate reachability probe via [resolveDiscoveredAddress], under a shared overall budget. */
private fun resolveAddresses(found: List<Pair<ServerDiscoveryInfo, String>>): List<ServerDiscoveryInfo> {
    val budgetEnd = now() + RESOLVE_BUDGET_MS
    return found.map { (info, fromIp) ->
        val resolved =
            resolveDiscoveredAddress(info.address, fromIp) { host, port ->
                now() >= budgetEnd || tcpReachable(host, port)
            }
        if (resolved == info.address) info else info.copy(address = resolved)
    }
}

private fun tcpReachable(host: String, port: Int): Boolean =
    runCatching {
        Socket().use { it.connect(InetSocketAddress(host, port), PROBE_TIMEOUT_MS) }
        true
    }.getOrDefault(false)

/**
 * Broadcasts to the global limited-broadcast address AND each active,
 * non-loopback interface's directed broadcast address.
 */
private fun sendProbes(socket: DatagramSocket) {
    val probe = "who is JellyfinServer?".toByteArray()
    // The set keeps a target that appears both globally and per interface from being probed twice.
    val targets = linkedSetOf<InetAddress>()
    val only = discoveryHostTargets()
    if (only != null) targets += only
    // Best-effort: a failure here must not stop the per-interface probes.
    else runCatching { targets += InetAddress.getByName("255.255.255.255") }
    // A missing/odd interface must not abort the others — isolate each one's errors.
    if (only == null) runCatching {
        for (iface in NetworkInterface.getNetworkInterfaces().asSequence()) {
            if (runCatching { iface.isUp && !iface.isLoopback }.getOrDefault(false)) {
                for (ia in iface.interfaceAddresses) {
                    ia.broadcast?.let { targets += it }
                }
            }
        }
    }
    targets.forEach { target ->
        runCatching {
            // Each send is isolated, so one unreachable broadcast address doesn't skip the rest.
            socket.send(DatagramPacket(probe, probe.size, target, DISCOVERY_PORT))
        }
    }
}

private fun now(): Long = System.currentTimeMillis()
