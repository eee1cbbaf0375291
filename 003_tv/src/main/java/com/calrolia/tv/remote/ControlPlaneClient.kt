package com.calrolia.tv.remote

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Client for the Calrolia control plane. A failure returns a structured { code, message } instead
// of throwing.
class ControlPlaneClient(
    // Control plane root URL.
    private val baseUrl: String,
    // This device's paired client id, sent on every request when set.
    private val clientId: String? = null,
    private val http: OkHttpClient = OkHttpClient.Builder()
        // Generous timeouts, plus an overall per-call ceiling so nothing can hang forever.
        .callTimeout(45, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(45, TimeUnit.SECONDS)
        .build(),
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    // No session token is sent; this is the first step of sign-in.
    suspend fun requestCode(email: String): CpResult<Unit> =
        unit(post("/v1/auth/request-code", RequestCodeBody(email)))

    // Also unauthenticated; the emailed code is the credential.
    suspend fun verify(
        email: String, code: String, deviceLabel: String, platform: String,
    ): CpResult<VerifyResult> =
        decode(post("/v1/auth/verify", VerifyBody(email, code, deviceLabel, platform)))

    // The entitlement read, authenticated by the session's Bearer token.
    suspend fun getEntitlement(sessionToken: String): CpResult<Entitlement> =
        decode(get("/v1/entitlement", sessionToken))

    // The account summary for the signed-in session.
    suspend fun accountMe(sessionToken: String): CpResult<AccountSummary> =
        decode(get("/v1/account/me", sessionToken))

    // Signs this session out.
    suspend fun signOut(sessionToken: String): CpResult<Unit> =
        unit(post("/v1/auth/signout", EmptyBody, sessionToken))

    // Lists the account's signed-in devices.
    suspend fun accountDevices(sessionToken: String): CpResult<AccountDeviceList> =
        decode(get("/v1/account/devices", sessionToken))

    // Revokes one session by id.
    suspend fun revokeDevice(sessionToken: String, sessionId: String): CpResult<Unit> =
        unit(delete("/v1/account/devices/$sessionId", sessionToken))

    // Deletes the signed-in account.
    suspend fun deleteAccount(sessionToken: String): CpResult<Unit> =
        unit(delete("/v1/account/me", sessionToken))

    // Creates a web checkout session for the caller's account; only the product key varies.
    suspend fun webCheckout(sessionToken: String, product: String = "remote_unlock"): CpResult<CheckoutSession> =
        decode(post("/v1/purchases/web/checkout", WebCheckoutBody(product), sessionToken))

    // Submits a Google Play purchase token for server-side verification.
    suspend fun verifyPlay(
        sessionToken: String, packageName: String, productId: String, purchaseToken: String,
    ): CpResult<PlayVerifyResult> =
        decode(post("/v1/purchases/play/verify", PlayVerifyBody(packageName, productId, purchaseToken), sessionToken))

    // Registers this account's home server and its LAN address.
    suspend fun registerHomeServer(
        sessionToken: String, name: String, lanBaseUrl: String,
        jellyfinServerId: String? = null, serverKind: String? = null,
    ): CpResult<HomeServerRef> =
        decode(post("/v1/home-servers", RegisterHomeServerBody(name, lanBaseUrl, jellyfinServerId, serverKind), sessionToken))

    // Turns on the remote path for a registered home server.
    suspend fun enableRemote(
        sessionToken: String, homeServerId: String, installer: String = "windows-colocated",
    ): CpResult<EnableRemote> =
        decode(post("/v1/remote/enable", EnableBody(homeServerId, installer), sessionToken))

    // Upserts the pairing scope for a home server.
    suspend fun scopeHomeServer(
        sessionToken: String, homeServerId: String, allowedLibraryIds: List<String>,
        scopedJellyfinUserId: String?, scopedJellyfinToken: String, pairingCodeId: String? = null,
    ): CpResult<Unit> =
        unit(put("/v1/home-servers/$homeServerId/scope",
            ScopeBody(allowedLibraryIds, scopedJellyfinUserId, scopedJellyfinToken, pairingCodeId), sessionToken))

    // Reports the published ingress host (and tailnet node id) for a home server.
    suspend fun reportIngress(
        sessionToken: String, homeServerId: String, tailnetNodeId: String?, funnelHostname: String,
    ): CpResult<Unit> =
        unit(post("/v1/home-servers/$homeServerId/ingress",
            ReportIngressBody(tailnetNodeId, funnelHostname), sessionToken))

    // Turns the remote path off for a home server.
    suspend fun disableRemote(sessionToken: String, homeServerId: String): CpResult<Unit> =
        unit(post("/v1/remote/disable", DisableRemoteBody(homeServerId), sessionToken))

    // Reads the remote status of a home server.
    suspend fun remoteStatus(sessionToken: String, homeServerId: String): CpResult<RemoteStatus> =
        decode(get("/v1/remote/status?homeServerId=$homeServerId", sessionToken))

    // Sets the desired ingress mode for a home server.
    suspend fun setDesiredIngress(
        sessionToken: String, homeServerId: String, mode: DesiredIngress,
    ): CpResult<RemoteStatus> =
        decode(post("/v1/remote/desired", DesiredBody(homeServerId, mode.wire), sessionToken))

    // The hub's poll for a home server.
    suspend fun hubPoll(sessionToken: String, homeServerId: String): CpResult<HubPoll> =
        decode(get("/v1/home-servers/$homeServerId/hub-poll", sessionToken))

    // Reports an enable outcome; `errorCode` is only sent when the enable failed.
    suspend fun reportEnableResult(
        sessionToken: String, homeServerId: String, ok: Boolean, errorCode: String? = null,
    ): CpResult<EnableResultRecorded> =
        decode(post("/v1/home-servers/$homeServerId/enable-result",
            EnableResultBody(ok, if (ok) null else errorCode), sessionToken))

    // Mints a pairing code bound to a home server. `bindScopedToken` is only sent when true.
    suspend fun mintPairing(
        sessionToken: String, homeServerId: String, bindScopedToken: Boolean = false,
    ): CpResult<PairingCodeResult> =
        decode(post("/v1/pairing/codes",
            CreateCodeBody(homeServerId, if (bindScopedToken) true else null), sessionToken))

    // Mints a pairing code with purpose "companion_claim", not bound to any home server.
    suspend fun mintCompanionClaim(sessionToken: String): CpResult<PairingCodeResult> =
        decode(post("/v1/pairing/codes", CreateCodeBody(purpose = "companion_claim"), sessionToken))

    // Redeems a pairing code for a device session. No auth token — the one-time code is the credential.
    suspend fun redeemPairing(code: String, deviceLabel: String, platform: String): CpResult<RedeemResult> =
        decode(post("/v1/pairing/redeem", RedeemBody(code, deviceLabel, platform)))

    // Lists the pending re-issue requests for a home server.
    suspend fun listReissueRequests(sessionToken: String, homeServerId: String): CpResult<ReissueRequests> =
        decode(get("/v1/home-servers/$homeServerId/reissue-requests", sessionToken))

    // Fulfils a pending re-issue with a scoped credential.
    suspend fun fulfilReissue(
        sessionToken: String, homeServerId: String, reissueId: String,
        scopedJellyfinUserId: String, scopedJellyfinToken: String,
    ): CpResult<ReissueFulfilled> =
        decode(put("/v1/home-servers/$homeServerId/reissue-requests/$reissueId",
            FulfilReissueBody(scopedJellyfinUserId, scopedJellyfinToken), sessionToken))

    // Files a re-issue request.
    suspend fun requestReissue(
        sessionToken: String, homeServerId: String? = null, reason: String? = null,
    ): CpResult<ReissueFiled> =
        decode(post("/v1/pairing/reissue", ReissueRequestBody(homeServerId, reason), sessionToken))

    // Collects a fulfilled re-issue.
    suspend fun collectReissue(sessionToken: String): CpResult<ReissueBundle> =
        decode(get("/v1/pairing/reissue", sessionToken))

    // Acknowledges the collected re-issue.
    suspend fun acknowledgeReissue(sessionToken: String): CpResult<Unit> =
        unit(delete("/v1/pairing/reissue", sessionToken))

    // The token is optional only for post and put, because the unauthenticated auth and redeem
    // calls are POSTs. get and delete always need a token. Every body type passed here needs its
    // own branch in encode; otherwise encode raises an error.
    private fun post(path: String, body: Any, sessionToken: String? = null): Request =
        builder(path, sessionToken).post(encode(body).toRequestBody(JSON)).build()

    private fun put(path: String, body: Any, sessionToken: String? = null): Request =
        builder(path, sessionToken).put(encode(body).toRequestBody(JSON)).build()

    private fun get(path: String, sessionToken: String): Request =
        builder(path, sessionToken).get().build()

    private fun delete(path: String, sessionToken: String): Request =
        builder(path, sessionToken).delete().build()

    // Each request body is encoded with its own explicit serializer.
    private fun encode(body: Any): String = when (body) {
        is EmptyBody -> "{}"
        is RequestCodeBody -> json.encodeToString(RequestCodeBody.serializer(), body)
        is VerifyBody -> json.encodeToString(VerifyBody.serializer(), body)
        is WebCheckoutBody -> json.encodeToString(WebCheckoutBody.serializer(), body)
        is PlayVerifyBody -> json.encodeToString(PlayVerifyBody.serializer(), body)
        is RegisterHomeServerBody -> json.encodeToString(RegisterHomeServerBody.serializer(), body)
        is EnableBody -> json.encodeToString(EnableBody.serializer(), body)
        is ScopeBody -> json.encodeToString(ScopeBody.serializer(), body)
        is ReportIngressBody -> json.encodeToString(ReportIngressBody.serializer(), body)
        is CreateCodeBody -> json.encodeToString(CreateCodeBody.serializer(), body)
        is DisableRemoteBody -> json.encodeToString(DisableRemoteBody.serializer(), body)
        is RedeemBody -> json.encodeToString(RedeemBody.serializer(), body)
        is FulfilReissueBody -> json.encodeToString(FulfilReissueBody.serializer(), body)
        is ReissueRequestBody -> json.encodeToString(ReissueRequestBody.serializer(), body)
        is DesiredBody -> json.encodeToString(DesiredBody.serializer(), body)
        is EnableResultBody -> json.encodeToString(EnableResultBody.serializer(), body)
        else -> error("unsupported request body ${body::class}")
    }

    private fun builder(path: String, sessionToken: String?): Request.Builder =
        Request.Builder().url(baseUrl.trimEnd('/') + path).apply {
            // A null token sends no Authorization header. requestCode, verify and redeemPairing
            // rely on this.
            if (sessionToken != null) header("Authorization", "Bearer $sessionToken")
            // CLIENT_HEADER is added to every request, authenticated or not, whenever clientId is
            // set.
            if (clientId != null) header(CLIENT_HEADER, clientId)
        }

    // Runs one attempt on the IO dispatcher. The first transport failure on an idempotent call
    // (GET or PUT) that looks like a timeout or refused connection is retried exactly once as a
    // fresh attempt. Any other failure, or a failure on the retry, becomes a network_error.
    private suspend fun execute(request: Request): CpResult<String> = withContext(Dispatchers.IO) {
        // runCatching turns anything thrown by attempt into a failure value, so execute returns a
        // CpResult instead of throwing. A request body that encode cannot handle is different: its
        // error is raised while the Request is built, before execute runs, so it propagates out of
        // the public method.
        val first = runCatching { attempt(request) }
        val failure = first.exceptionOrNull()
        // Only thrown transport failures reach this check. A non-2xx response comes back as
        // CpResult.Error rather than an exception, so a 500 or 503 is never retried. POST is never
        // retried, even when its first attempt timed out.
        if (failure != null && isIdempotent(request) && isColdStartFailure(failure)) {
            // The retry gets its own full 45-second call timeout, so a GET or PUT can take up to
            // about 90 seconds before it returns. The retry's own outcome is returned whatever it
            // is, including an HTTP error.
            runCatching { attempt(request) }
                .recover {
                    CpResult.Error("network_error", it.message ?: "Could not reach Calrolia.")
                }
                .getOrThrow()
        } else {
            // recover maps every exception to network_error, so getOrThrow returns here rather
            // than throwing. An exception with no message falls back to the fixed text.
            first.recover {
                CpResult.Error("network_error", it.message ?: "Could not reach Calrolia.")
            }.getOrThrow()
        }
    }

    private fun attempt(request: Request): CpResult<String> {
        // use closes the response on every path. The body is read in full first, and a missing
        // body reads as "".
        http.newCall(request).execute().use { resp ->
            val bodyStr = resp.body?.string().orEmpty()
            // isSuccessful means a status of 200 to 299. Any other status is an error, even if the
            // body looks like a normal payload.
            return if (resp.isSuccessful) {
                CpResult.Ok(bodyStr)
            } else {
                // Control-plane errors are { error: { code, message } }.
                val err = runCatching { json.decodeFromString(ApiErrorEnvelope.serializer(), bodyStr).error }.getOrNull()
                // If the body is not the error envelope, such as an empty or HTML page, the code
                // falls back to the status. For example, 502 becomes code "http_502" with message
                // "Request failed (502).". The status code is kept in either case.
                CpResult.Error(err?.code ?: "http_${resp.code}", err?.message ?: "Request failed (${resp.code}).", resp.code)
            }
        }
    }

    // GET and PUT are safe to repeat; a POST is never retried here.
    private fun isIdempotent(request: Request): Boolean =
        request.method == "GET" || request.method == "PUT"

    // OkHttp reports expiry of the overall call timeout as an InterruptedIOException, so this also
    // matches a call that ran out its 45-second ceiling.
    private fun isColdStartFailure(failure: Throwable): Boolean =
        failure is SocketTimeoutException ||
            failure is InterruptedIOException ||
            failure is ConnectException

    // Success with no payload — only the error arm carries meaning.
    @Suppress("UNCHECKED_CAST")
    private suspend fun unit(request: Request): CpResult<Unit> =
        when (val r = execute(request)) {
            is CpResult.Ok -> CpResult.Ok(Unit)
            is CpResult.Error -> r as CpResult<Unit>
        }

    private suspend inline fun <reified T> decode(request: Request): CpResult<T> =
        when (val r = execute(request)) {
            is CpResult.Ok -> runCatching {
                // T must be reified so its serializer can be looked up at the call site. An empty
                // or mismatched 2xx body becomes parse_error, and the HTTP status is not kept.
                CpResult.Ok(json.decodeFromString(json.serializersModule.serializer<T>(), r.value))
            }.getOrElse { CpResult.Error("parse_error", "Unexpected response from Calrolia.") }
            is CpResult.Error -> r
        }

    // This is the media type for every request body that post and put send.
    private companion object {
        val JSON = "application/json".toMediaType()

        // Client-identity header, set on every request when [clientId] is provided.
        const val CLIENT_HEADER = "X-Calrolia-Client"
    }
}
