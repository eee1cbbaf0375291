package com.calrolia.tv.remote

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * CONTROL-PLANE CLIENT -- sign-in + entitlement for Calrolia TV.
 *
 * A plain OkHttp + kotlinx.serialization client: every call goes
 * through `execute()` so network/HTTP/parse failures all come back as a typed
 * [CpResult.Error] -- requests never throw past a call site (fetch-style).
 *
 * SECURITY: the `code` from verify / redeem and the purchase token are
 * credentials -- they are sent to Calrolia only and never logged;
 * only HTTP status + the stable `code` tag are surfaced.
 *
 * @param baseUrl control-plane origin; a trailing slash is trimmed.
 * @param http    defaults to a client with 15s connect and 45s call/read/write timeouts.
 */
class ControlPlaneClient(
    private val baseUrl: String,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(45, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(45, TimeUnit.SECONDS)
        .build(),
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    /** Send a one-time sign-in code to [email]. */
    suspend fun requestCode(email: String): CpResult<Unit> =
        unit(post("/v1/auth/request-code", RequestCodeBody(email)))

    /** Trade a sign-in [code] (correlated by the request-code [email]) for a session. */
    suspend fun verify(
        email: String,
        code: String,
        deviceLabel: String,
        platform: String,
    ): CpResult<VerifyResult> =
        decode(post("/v1/auth/verify", VerifyBody(email, code, deviceLabel, platform)))

    /** Current paid entitlement. */
    suspend fun getEntitlement(sessionToken: String): CpResult<Entitlement> =
        decode(get("/v1/entitlement", sessionToken))

    /** Your account summary. */
    suspend fun accountMe(sessionToken: String): CpResult<AccountSummary> =
        decode(get("/v1/account/me", sessionToken))

    /** Delete the signed-in account. */
    suspend fun deleteAccount(sessionToken: String): CpResult<Unit> =
        unit(delete("/v1/account/me", sessionToken))

    // ---- web checkout -------------------------------------------------------

    suspend fun webCheckout(sessionToken: String, product: String = "remote_unlock"): CpResult<CheckoutSession> =
        decode(post("/v1/purchases/web/checkout", WebCheckoutBody(product), sessionToken))

    // ---- Google Play purchase verification ----------------------------------
    suspend fun verifyPlay(
        sessionToken: String,
        packageName: String,
        productId: String,
        purchaseToken: String,
    ): CpResult<PlayVerifyResult> =
        decode(post("/v1/purchases/play/verify", PlayVerifyBody(packageName, productId, purchaseToken), sessionToken))

    // ---- remote enable ------------------------------------------------------

    suspend fun registerHomeServer(
        sessionToken: String, name: String, lanBaseUrl: String,
    ): CpResult<HomeServerRef> =
        decode(post("/v1/home-servers", RegisterHomeServerBody(name, lanBaseUrl), sessionToken))

    // This is sent as POST, so it is never retried on a transport failure.
    suspend fun enableRemote(
        sessionToken: String, homeServerId: String, installer: String = "windows-colocated",
    ): CpResult<EnableRemote> =
        decode(post("/v1/remote/enable", EnableBody(homeServerId, installer), sessionToken))

    // This is sent as PUT, so a cold-start transport failure replays it once.
    suspend fun scopeHomeServer(
        sessionToken: String, homeServerId: String,
        allowedLibraryIds: List<String>, scopedJellyfinUserId: String?, scopedJellyfinToken: String,
    ): CpResult<Unit> =
        unit(put(
            "/v1/home-servers/$homeServerId/scope",
            ScopeBody(allowedLibraryIds, scopedJellyfinUserId, scopedJellyfinToken), sessionToken,
        ))

    // This is sent as POST and is single-shot like the other POSTs.
    suspend fun reportIngress(
        sessionToken: String, homeServerId: String, tailnetNodeId: String?, funnelHostname: String,
    ): CpResult<Unit> =
        unit(post(
            "/v1/home-servers/$homeServerId/ingress",
            ReportIngressBody(tailnetNodeId, funnelHostname), sessionToken,
        ))

    suspend fun disableRemote(sessionToken: String, homeServerId: String): CpResult<Unit> =
        unit(post("/v1/remote/disable", DisableRemoteBody(homeServerId), sessionToken))

    /** Read-only remote-access status of a home server. */
    suspend fun remoteStatus(sessionToken: String, homeServerId: String): CpResult<RemoteStatus> =
        decode(get("/v1/remote/status?homeServerId=$homeServerId", sessionToken))

    // ---- TV pairing ---------------------------------------------------------

    /**
     * The logged-in operator mints a pairing code for the chosen home server.
     * Wraps POST /v1/pairing/codes (auth required).
     */
    suspend fun mintPairing(sessionToken: String, homeServerId: String): CpResult<PairingCodeResult> =
        decode(post("/v1/pairing/codes", CreateCodeBody(homeServerId), sessionToken))

    /**
     * Bearer-less: a TV exchanges the user-entered [code] for its own pairing.
     * Wraps POST /v1/pairing/redeem.
     */
    suspend fun redeemPairing(
        code: String, deviceLabel: String, platform: String,
    ): CpResult<RedeemResult> =
        decode(post("/v1/pairing/redeem", RedeemBody(code, deviceLabel, platform)))

    // A null token omits the Authorization header. requestCode, verify and redeemPairing rely on
    // this.
    private fun post(path: String, body: Any, sessionToken: String? = null): Request =
        authed(Request.Builder().url(url(path)), sessionToken)
            .post(encode(body).toRequestBody(JSON))
            .build()

    /** PUT (the home server's owner updating its scope selection). */
    private fun put(path: String, body: Any, sessionToken: String? = null): Request =
        authed(Request.Builder().url(url(path)), sessionToken)
            .put(encode(body).toRequestBody(JSON))
            .build()

    private fun get(path: String, sessionToken: String): Request =
        authed(Request.Builder().url(url(path)), sessionToken)
            .get()
            .build()

    // DELETE is not in isIdempotent, so deleteAccount is never retried.
    private fun delete(path: String, sessionToken: String): Request =
        authed(Request.Builder().url(url(path)), sessionToken)
            .delete()
            .build()

    private fun url(path: String) = baseUrl.trimEnd('/') + path

    /** Adds the bearer header when a session token is present. */
    private fun authed(b: Request.Builder, sessionToken: String?): Request.Builder = b.apply {
        // The token goes only into this header and is never added to an error message.
        if (sessionToken != null) header("Authorization", "Bearer $sessionToken")
    }

    // Every request body class must have a branch here. Otherwise error() throws while the request
    // is being built, before execute()'s catch can wrap it.
    private fun encode(body: Any): String = when (body) {
        is RequestCodeBody -> json.encodeToString(RequestCodeBody.serializer(), body)
        is VerifyBody -> json.encodeToString(VerifyBody.serializer(), body)
        is PlayVerifyBody -> json.encodeToString(PlayVerifyBody.serializer(), body)
        is WebCheckoutBody -> json.encodeToString(WebCheckoutBody.serializer(), body)
        is RegisterHomeServerBody -> json.encodeToString(RegisterHomeServerBody.serializer(), body)
        is EnableBody -> json.encodeToString(EnableBody.serializer(), body)
        is ScopeBody -> json.encodeToString(ScopeBody.serializer(), body)
        is ReportIngressBody -> json.encodeToString(ReportIngressBody.serializer(), body)
        is DisableRemoteBody -> json.encodeToString(DisableRemoteBody.serializer(), body)
        is CreateCodeBody -> json.encodeToString(CreateCodeBody.serializer(), body)
        is RedeemBody -> json.encodeToString(RedeemBody.serializer(), body)
        else -> error("unsupported request body ${body::class}")
    }

    /**
     * Single try/catch for every request. A transport failure (the server
     * unreachable, the socket reset/timed out, no route) becomes a typed
     * `network_error` carrying the real reason -- the timeout callTimeout is the
     * safety net so no call can hang forever. HTTP failures are parsed from the
     * `{ "error": { code, message } }` envelope; an unknown HTTP failure still gets
     * its status as the code. A cold-start transport failure on an idempotent request
     * (GET / PUT — replay-safe with no side effect) is retried ONCE.
     * POSTs stay single-shot (issuing a code, consuming a code, billing).
     */
    private suspend fun execute(request: Request): CpResult<String> = withContext(Dispatchers.IO) {
        // The first attempt is inside its own try. Any transport failure ends the call with
        // network_error unless the request is GET or PUT and the failure is a timeout, interrupted
        // call or refused connection. Only that case falls through to the single retry below.
        try {
            return@withContext attempt(request)
        } catch (e: Throwable) {
            // Transport failure. Only the genuinely-idempotent verbs (GET / PUT —
            // replay-safe, no side effect) are retried.
            if (!isIdempotent(request) || !isColdStartFailure(e)) {
                // Exceptions can carry a null message, so a fixed fallback text keeps the Error
                // message non-null.
                return@withContext CpResult.Error("network_error", e.message ?: "Could not reach Calrolia.")
            }
        }
        // One retry — inside a SEPARATE try so a failure on the retry is
        // classified as a plain network error and not retried again.
        try {
            // This runs only after a retryable first failure. A non-2xx reply here returns through
            // attempt() like any other and is not retried.
            return@withContext attempt(request)
        } catch (e: Throwable) {
            // A failure on the retry is reported as-is. There is no third attempt, so a call makes
            // at most two exchanges.
            CpResult.Error("network_error", e.message ?: "Could not reach Calrolia.")
        }
    }

    /** One exchange: HTTP-error envelope included; transport failures throw out to [execute]. */
    private fun attempt(request: Request): CpResult<String> {
        // A non-2xx status does not throw, so the code below handles HTTP failures. Only transport
        // failures escape to execute(). The body is read inside use so the response is closed on
        // every path.
        http.newCall(request).execute().use { resp ->
            val bodyStr = resp.body?.string().orEmpty()
            if (resp.isSuccessful) return CpResult.Ok(bodyStr)
            // A body that is empty, not JSON or not the error envelope fails to decode.
            // runCatching turns that into null, so the status fallback below applies.
            val err = runCatching { json.decodeFromString(ApiErrorEnvelope.serializer(), bodyStr).error }
                .getOrNull()
            // For example, a 404 with a plain-text body becomes code "http_404" and message
            // "Request failed (404).".
            val code = err?.code ?: "http_${resp.code}"
            val message = err?.message ?: "Request failed (${resp.code})."
            return CpResult.Error(code, message)
        }
    }

    /** GET / PUT are replay-safe (no side effect) — the only verbs safe to retry on their own. */
    private fun isIdempotent(request: Request): Boolean =
        request.method == "GET" || request.method == "PUT"

    /** Whether a transport failure is the "unreachable / timed out" cold-start class we retry. */
    private fun isColdStartFailure(e: Throwable): Boolean =
        e is SocketTimeoutException ||   // connect or read deadline exceeded
            e is InterruptedIOException ||  // call deadline / timeout family
            e is ConnectException           // connection refused

    // The success body is discarded; only the Ok/Error outcome matters to these callers.
    private suspend fun unit(request: Request): CpResult<Unit> =
        when (val r = execute(request)) {
            is CpResult.Ok -> CpResult.Ok(Unit)
            is CpResult.Error -> r
        }

    // Reified T lets decodeFromString pick the serializer for each caller's result type, which
    // requires the function to be inline.
    private suspend inline fun <reified T> decode(request: Request): CpResult<T> =
        when (val r = execute(request)) {
            is CpResult.Ok -> runCatching {
                // An empty success body ("" from orEmpty) does not decode as an object, so it
                // yields parse_error rather than a default value.
                CpResult.Ok(json.decodeFromString<T>(r.value))
            }.getOrElse { CpResult.Error("parse_error", "Unexpected response from Calrolia.") }
            is CpResult.Error -> r
        }

    private companion object {
        /**
         * One media type is shared by every POST and PUT body.
         */
        val JSON = "application/json".toMediaType()
    }
}
