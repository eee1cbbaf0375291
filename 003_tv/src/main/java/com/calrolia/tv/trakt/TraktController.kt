package com.calrolia.tv.trakt

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Owner of the Trakt link state ([link]) and of the in-flight device-code
 * flow ([connect]).
 *
 * It also turns the results of writes into link state: a
 * [TraktWriteResult.Refused] becomes [TraktLink.Refused] and an unauthorized
 * write becomes [TraktLink.SignedOut].
 */
class TraktController(
    private val app: TraktApp,
    private val auth: TraktDeviceAuth,
    private val tokens: TraktTokens,
    private val transport: TraktTransport,
    private val hosts: TraktHosts = TraktHosts(),
    private val scope: CoroutineScope,
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    // Stays NotConnected until the first refresh.
    private val _link = MutableStateFlow<TraktLink>(TraktLink.NotConnected)

    /** What to show. Derived from the token store plus any Refused witnessed on a write. */
    val link: StateFlow<TraktLink> = _link.asStateFlow()

    private val _connect = MutableStateFlow<TraktConnect>(TraktConnect.Idle)

    /** The in-flight pairing. */
    val connect: StateFlow<TraktConnect> = _connect.asStateFlow()

    private var connectJob: Job? = null

    /** Re-derive [link] from the token store. */
    suspend fun refresh() {
        // This local shadows the store; the right-hand side still reads the property.
        val tokens = tokens.currentForDisplay()
        _link.value =
            if (tokens == null) {
                TraktLink.NotConnected
            } else {
                TraktLink.Connected(tokens.userName)
            }
    }

    /**
     * Begin the pairing. Drives [connect] from [TraktConnect.Requesting]
     * through to a poll outcome, and stores the token on [TraktDevicePoll.Approved].
     * Idempotent: a second call while one is in flight is ignored.
     */
    fun beginConnect() {
        // A second call while a pairing is still running is ignored, so two device-code flows
        // never overlap.
        if (connectJob?.isActive == true) return
        connectJob =
            scope.launch {
                _connect.value = TraktConnect.Requesting
                val code = auth.requestCode()
                if (code == null) {
                    // A failed code request is reported as the Offline poll outcome.
                    _connect.value = TraktConnect.Finished(TraktDevicePoll.Offline)
                    return@launch
                }
                _connect.value = TraktConnect.Showing(code)
                val outcome = auth.awaitApproval(code)
                if (outcome is TraktDevicePoll.Approved) {
                    tokens.link(outcome.credential)
                    // Best effort: a failed name lookup leaves the link in place.
                    readUserName(outcome.credential.accessToken)?.let { tokens.rememberUserName(it) }
                    // Runs after the name is stored, so Connected carries it when the lookup
                    // succeeded.
                    refresh()
                }
                // Every outcome, approved or not, ends in Finished until clearConnect or
                // cancelConnect.
                _connect.value = TraktConnect.Finished(outcome)
            }
    }

    /**
     * The username behind a fresh token, read from `/users/me`. Returns null
     * on any failure, a non-2xx answer or a missing or blank name.
     */
    private suspend fun readUserName(accessToken: String): String? {
        val response =
            try {
                this.transport.send(
                    TraktRequest("GET", this.hosts.apiUrl("/users/me"), TraktHeaders.of(this.app, accessToken)),
                )
            } catch (cancelled: CancellationException) {
                // Rethrown before the catch-all so that cancelConnect really stops the pairing
                // instead of it being read as a failed lookup.
                throw cancelled
            } catch (_: Throwable) {
                return null
            }
        if (response.code !in 200..299) return null
        // A body that is not a JSON object, or a name that is not a primitive, throws here and
        // becomes null.
        return runCatching {
            val root = this.json.parseToJsonElement(response.body).jsonObject
            (root["username"] ?: root["name"])?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    /** Back out of a pairing in progress. Safe to call when none is running. */
    fun cancelConnect() {
        connectJob?.cancel()
        connectJob = null
        _connect.value = TraktConnect.Idle
    }

    /** Acknowledge a finished attempt and return the dialog to nothing. */
    fun clearConnect() {
        // Only resets once the job has ended, so acknowledging cannot hide a pairing that is still
        // showing a code.
        if (connectJob?.isActive != true) {
            _connect.value = TraktConnect.Idle
        }
    }

    /** Sign out: drops the stored token and resets both states. */
    fun disconnect() {
        scope.launch {
            tokens.unlink()
            _link.value = TraktLink.NotConnected
            _connect.value = TraktConnect.Idle
        }
    }

    /**
     * Interpret a write result.
     *
     * * [TraktWriteResult.Refused] becomes [TraktLink.Refused].
     * * A successful send after a refusal re-derives [link] from the token store.
     * * [TraktWriteResult.Unauthorized] reads as [TraktLink.SignedOut].
     */
    fun onWriteResult(result: TraktWriteResult) {
        when (result) {
            is TraktWriteResult.Refused ->
                _link.value = TraktLink.Refused(result.kind, result.upgradeUrl)
            TraktWriteResult.Unauthorized ->
                _link.value = TraktLink.SignedOut
            is TraktWriteResult.Sent ->
                if (_link.value is TraktLink.Refused) {
                    // Only a Refused link is re-derived, so a send does not override SignedOut or
                    // Connected.
                    scope.launch { refresh() }
                }
            else -> {
                // Nothing for the link state to conclude.
            }
        }
    }
}
