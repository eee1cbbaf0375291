package com.calrolia.tv.library.admin

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * Pure decisions for the Quick Connect approval panel: what to render, what
 * stays in front of the admin after a failed approval, and which sentence
 * (never a status code) is safe to show.
 */
object QuickConnectApproval {

    const val STATUS_GONE = 404
    const val STATUS_UNAUTHENTICATED = 401
    const val STATUS_FORBIDDEN = 403

    fun stateOf(
        asked: Boolean,
        enabled: Readout<Boolean>,
        pending: Readout<List<PendingCode>>,
    ): QuickConnectState = when {
        // Checked first, so an answer that was never asked for is never shown as empty or
        // unavailable.
        !asked -> QuickConnectState.NOT_READ_YET
        // Only an explicit false means off. An unknown enabled value falls through to the list
        // checks.
        enabled.valueOrNull == false -> QuickConnectState.OFF
        // This comes before the Ok branch, so this availability wins whatever the list readout
        // holds.
        pending.availability == DoorAvailability.NEEDS_SERVER_UPDATE ->
            QuickConnectState.NO_LIST
        // A failed list read falls to UNAVAILABLE below. An empty list is EMPTY, not unavailable.
        pending is Readout.Ok ->
            if (pending.value.isEmpty()) QuickConnectState.EMPTY
            else QuickConnectState.WAITING
        else -> QuickConnectState.UNAVAILABLE
    }

    /** The pending codes without those in [ignored]. */
    fun visible(pending: List<PendingCode>, ignored: Set<String>): List<PendingCode> =
        pending.filter { it.code !in ignored }

    /**
     * The sentence to show after an approval attempt. [stillWaiting] is true
     * when the server accepted the approval but still lists the code as
     * waiting.
     */
    fun noticeFor(
        answer: ApprovalAnswer,
        deviceName: String,
        stillWaiting: Boolean,
    ): String = when {
        // Checked first, so when the server was not reached any status or sentence on the answer
        // is ignored.
        answer.unreachable ->
            "Calrolia could not reach your server, so nothing was approved. " +
                "Try again in a moment."
        answer.ok && !stillWaiting -> QuickConnectCopy.approved(deviceName)
        answer.ok ->
            "Your server took the approval but still lists that code as waiting. " +
                "Look at the device before trying again - nothing here can tell " +
                "you more than that."
        answer.status == STATUS_GONE ->
            "That code is no longer waiting. A code stops working a few minutes " +
                "after it appears, and one that has already been used does not " +
                "come back. Ask the device to show a new one."
        // A 401 that carries a sentence is read as Quick Connect turned off. A bare 401 is offered
        // as safe to retry.
        answer.status == STATUS_UNAUTHENTICATED && answer.sentence != null ->
            "Quick Connect has just been turned off on your server, so nothing " +
                "can be approved."
        answer.status == STATUS_UNAUTHENTICATED ->
            "Your server did not approve that code. Nothing was changed, so it " +
                "is safe to try again."
        answer.status == STATUS_FORBIDDEN ->
            "Your server would not let you approve that code."
        // The server's own sentence is used only when no known status matched.
        answer.sentence != null -> answer.sentence
        else ->
            "Your server did not approve that code. Nothing was changed, so it " +
                "is safe to try again."
    }

    // -- parsing ----------------------------------------------------------

    private val LENIENT = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    fun parsePending(text: String): List<PendingCode>? {
        // Malformed JSON or a non-array body gives null, which keeps "could not read" apart from
        // an empty list.
        val array = runCatching { LENIENT.parseToJsonElement(text) as? JsonArray }
            .getOrNull() ?: return null
        return array.mapNotNull { element ->
            (element as? JsonObject)?.let { row ->
                val code = row.text("code") ?: return@let null
                PendingCode(
                    code = code,
                    deviceName = row.text("deviceName").orEmpty(),
                    appName = row.text("appName").orEmpty(),
                )
            }
        }
    }

    /** Reads a bare JSON boolean. */
    fun parseEnabled(text: String): Boolean? = runCatching {
        (LENIENT.parseToJsonElement(text) as? JsonPrimitive)?.booleanOrNull
    }.getOrNull()

    /**
     * Reads a plain JSON string body; anything else, or a blank string, has
     * no sentence to show.
     */
    fun parseSentence(text: String): String? {
        val candidate = runCatching {
            (LENIENT.parseToJsonElement(text) as? JsonPrimitive)
                ?.takeIf { it.isString }?.contentOrNull
        }.getOrNull()
        return candidate?.takeIf { it.isNotBlank() }
    }

    /**
     * An absent key and a JSON null both give null.
     */
    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull
}
