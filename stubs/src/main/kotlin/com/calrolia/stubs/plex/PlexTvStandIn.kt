// A stand-in for plex.tv (Plex's account service), for development and tests (not a Plex implementation).
// It mints link PINs (/api/v2/pins), lets a user link one on a small web page (/link), as they would at
// plex.tv/link, hands the linked account's token to the polling device, and lists the account's servers
// (/api/v2/resources). Started beside the Plex server stand-in by PlexStandIn.kt's main().
package com.calrolia.stubs.plex

import com.calrolia.stubs.jellyfin.Call
import com.calrolia.stubs.jellyfin.HttpError
import java.io.Closeable
import java.net.URI
import java.net.URLDecoder
import java.security.SecureRandom
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal class Pin(val id: Int, val code: String, val clientIdentifier: String, val expiresAt: Long, var authToken: String? = null)

class PlexTvStandIn private constructor(
    private val servers: List<PlexStandIn>,
    private val onPin: (String) -> Unit,
) : Closeable {
    private val random = SecureRandom()
    private val pins = LinkedHashMap<Int, Pin>()

    /** The one account's token: what a linked PIN hands out and what the account's servers accept. */
    val accountToken: String = token(20)

    private lateinit var http: PlexHttpHost

    val baseUrl: String get() = http.baseUrl

    companion object {
        private const val PIN_SECONDS = 15 * 60L
        private const val CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

        /** Starts on [bindAddress]:[port] (0 = a free port), listing [servers] as the account's. */
        fun start(port: Int = 0, bindAddress: String = "127.0.0.1", servers: List<PlexStandIn> = emptyList(), onPin: (String) -> Unit = {}): PlexTvStandIn =
            PlexTvStandIn(servers, onPin).also { it.open(bindAddress, port) }
    }

    fun isAccountToken(token: String): Boolean = token == accountToken

    /** Links the PIN shown as [code] to the account, as the user does at plex.tv/link; false when no live PIN has it. */
    fun link(code: String): Boolean = synchronized(this) {
        val pin = pins.values.firstOrNull { it.code.equals(code.trim(), ignoreCase = true) && it.expiresAt > now() } ?: return false
        pin.authToken = accountToken
        true
    }

    override fun close() {
        http.close()
    }

    private fun now() = System.currentTimeMillis()

    private fun token(n: Int) = (1..n).map { "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"[random.nextInt(62)] }.joinToString("")

    private fun open(bind: String, port: Int) {
        http = PlexHttpHost("plex-tv-stand-in", bind, port, this, logRequests = false, log = { System.err.println("[plex-tv-stand-in] $it") })
        registerRoutes()
    }

    private fun route(method: String, pattern: String, handler: (Call) -> Unit) = http.route(method, pattern, handler)

    private fun Call.clientId(): String = header("X-Plex-Client-Identifier") ?: q("X-Plex-Client-Identifier") ?: throw HttpError(400, "X-Plex-Client-Identifier missing")

    private fun pinDto(p: Pin) = buildJsonObject {
        put("id", p.id)
        put("code", p.code)
        put("clientIdentifier", p.clientIdentifier)
        put("expiresIn", ((p.expiresAt - now()) / 1000).coerceAtLeast(0))
        val token = p.authToken
        if (token != null) put("authToken", token) else put("authToken", JsonNull)
    }

    private fun registerRoutes() {
        route("POST", "/api/v2/pins") { c ->
            val code = (1..4).map { CODE_LETTERS[random.nextInt(CODE_LETTERS.length)] }.joinToString("")
            val pin = Pin(pins.size + 1000 + random.nextInt(1000) * 10_000, code, c.clientId(), now() + PIN_SECONDS * 1000)
            pins[pin.id] = pin
            onPin(code)
            c.json(pinDto(pin), 201)
        }
        route("GET", "/api/v2/pins/{id}") { c ->
            val pin = c.p("id").toIntOrNull()?.let { pins[it] } ?: throw HttpError(404, "No such PIN")
            // Only the device that asked for the PIN may collect its token.
            if (pin.clientIdentifier != c.clientId()) throw HttpError(404, "No such PIN")
            if (pin.expiresAt <= now()) throw HttpError(404, "The PIN expired")
            c.json(pinDto(pin))
        }
        route("GET", "/api/v2/resources") { c ->
            val token = c.header("X-Plex-Token") ?: c.q("X-Plex-Token")
            if (token == null || !isAccountToken(token)) throw HttpError(401, "Sign in to plex.tv first")
            c.json(
                buildJsonArray {
                    servers.forEach { s ->
                        val uri = URI(s.baseUrl)
                        addJsonObject {
                            put("name", s.serverName)
                            put("product", "Plex Media Server")
                            put("productVersion", PlexStandIn.VERSION)
                            put("clientIdentifier", s.machineIdentifier)
                            put("provides", "server")
                            put("owned", true)
                            put("accessToken", accountToken)
                            putJsonArray("connections") {
                                addJsonObject {
                                    put("protocol", "http")
                                    put("address", uri.host)
                                    put("port", uri.port)
                                    put("uri", s.baseUrl)
                                    put("local", true)
                                    put("relay", false)
                                }
                            }
                        }
                    }
                },
            )
        }
        // The page a user opens to link a device: type the code shown on the TV, press Link.
        route("GET", "/link") { c -> c.send(200, LINK_PAGE.replace("{message}", "").toByteArray(), "text/html; charset=utf-8") }
        route("POST", "/link") { c ->
            val form = c.exchange.requestBody.readBytes().decodeToString().split('&')
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }
            val code = form["code"].orEmpty()
            val message = if (link(code)) "Linked: the device that shows $code is signed in to your account." else "No device is showing the code \"$code\"."
            c.send(200, LINK_PAGE.replace("{message}", "<p id=\"result\">$message</p>").toByteArray(), "text/html; charset=utf-8")
        }
    }
}

private const val LINK_PAGE = """<!doctype html>
<html><head><title>Link a device (plex.tv stand-in)</title></head>
<body><h1>Link a device</h1>
<form method="post" action="/link"><label>Code <input name="code" maxlength="8" autofocus></label> <button type="submit">Link</button></form>
{message}
</body></html>"""
