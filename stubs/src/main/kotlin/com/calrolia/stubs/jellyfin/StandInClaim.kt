// A stand-in for a Jellyfin server, for development and tests (not a Jellyfin implementation).
// This file holds the maker's claim (`/calrolia/claim`): an administrator connects the server to a Calrolia
// account with a one-time code that account's control plane minted; the server redeems the code at the plane
// (CALROLIA_CONTROL_PLANE_URL, or controlPlaneUrl set in-process) and holds that account's session from then on.
// Another account's code is refused as already claimed unless the claim is replaced.
package com.calrolia.stubs.jellyfin

import com.calrolia.stubs.companion.redeemClaimCode
import java.net.http.HttpClient
import java.time.Duration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The server's claim. Callers hold the stand-in's state lock. */
internal class StandInClaim(private val plane: () -> String?) {
    private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build()
    private var account: String? = null
    /** The last code redeemed and whose account it was: posting it again (to replace) needs no second redemption. */
    private var redeemed: Pair<String, String>? = null

    fun read(): JsonObject = state("ok", "read", null)

    /** POST: the status and the state, with the outcome word the program reads. */
    fun claim(body: JsonObject, serverName: String): Pair<Int, JsonObject> {
        val code = body.string("code")?.trim().orEmpty()
        val replace = body["replace"]?.jsonPrimitive?.booleanOrNull == true
        if (code.isEmpty()) return 400 to state("refused", "bad-code", "A claim code is needed.")
        val url = plane() ?: return 503 to state("refused", "not-configured", "This server has no Calrolia account service set.")
        val owner = redeemed?.takeIf { it.first == code }?.second ?: run {
            val answer = redeemClaimCode(client, url, code, serverName, "server")
            if (!answer.reached) return 502 to state("refused", "offline", "The Calrolia account service did not answer.")
            answer.accountId ?: return 400 to state("refused", "bad-code", answer.refusal)
        }
        redeemed = code to owner
        if (account != null && account != owner && !replace) {
            return 409 to state("refused", "already-claimed", "This server is connected to another Calrolia account.")
        }
        account = owner
        return 200 to state("ok", "claimed", "Connected to $serverName.")
    }

    private fun state(status: String, outcome: String, detail: String?) = buildJsonObject {
        put("status", status)
        put("outcome", outcome)
        put("claimed", account != null)
        put("sessionPresent", account != null)
        put("sessionMatchesClaim", account != null)
        put("planeConfigured", plane() != null)
        put("metadataEnabled", account != null)
        put("why", if (account != null) "claimed" else if (plane() == null) "not-configured" else "unclaimed")
        detail?.let { put("detail", it) }
    }
}
