// Stand-in for the Jellyfin SDK's core module (org.jellyfin.sdk:jellyfin-core). Maven Central serves
// its JVM build only up to 1.4.7, which does not run beside the 1.7.1 api and model jars that the code
// is written against. Only what the program calls: building an ApiClient (handed on to the SDK's own
// OkHttpFactory) and local-server discovery over UDP.
package org.jellyfin.sdk

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.json.Json
import org.jellyfin.sdk.api.client.ApiClient
import org.jellyfin.sdk.api.client.HttpClientOptions
import org.jellyfin.sdk.api.okhttp.OkHttpFactory
import org.jellyfin.sdk.model.ClientInfo
import org.jellyfin.sdk.model.DeviceInfo
import org.jellyfin.sdk.model.api.ServerDiscoveryInfo

class Jellyfin(val clientInfo: ClientInfo, val deviceInfo: DeviceInfo) {
    private val factory = OkHttpFactory()

    val discovery: DiscoveryService = DiscoveryService()

    fun createApi(
        baseUrl: String? = null,
        accessToken: String? = null,
        clientInfo: ClientInfo = this.clientInfo,
        deviceInfo: DeviceInfo = this.deviceInfo,
        httpClientOptions: HttpClientOptions = HttpClientOptions(),
    ): ApiClient = factory.create(baseUrl, accessToken, clientInfo, deviceInfo, httpClientOptions, factory)
}

class DiscoveryService {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Sends the discovery probe to the broadcast address (or to the host that the setting
     * calrolia.discovery.host names) and emits each distinct server that answers within [timeout] ms.
     */
    fun discoverLocalServers(timeout: Int = 500, maxServers: Int = 10): Flow<ServerDiscoveryInfo> = flow {
        DatagramSocket().use { socket ->
            socket.broadcast = true
            socket.soTimeout = timeout
            val probe = "who is JellyfinServer?".toByteArray()
            val target = InetAddress.getByName(System.getProperty("calrolia.discovery.host") ?: "255.255.255.255")
            socket.send(DatagramPacket(probe, probe.size, target, 7359))
            val seen = mutableSetOf<String>()
            val buffer = ByteArray(4096)
            while (seen.size < maxServers) {
                val packet = DatagramPacket(buffer, buffer.size)
                try { socket.receive(packet) } catch (_: SocketTimeoutException) { break }
                val info = runCatching {
                    json.decodeFromString(ServerDiscoveryInfo.serializer(), String(packet.data, 0, packet.length))
                }.getOrNull() ?: continue
                if (seen.add(info.id)) emit(info)
            }
        }
    }.flowOn(Dispatchers.IO)
}
