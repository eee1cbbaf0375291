/*
 * Turns a home-server record and its remote status into a RemoteHubState, then builds the Watch
 * from anywhere sentences shown for it. awayStatusLine is the entry point: a known request goes to
 * awayHeadlineLine alone or to remoteRequestLine, which adds liveness and enable-error text after
 * the headline. The headline wording is chosen by the AwayTruth that awayTruth returns. Timestamps
 * go through controlPlaneInstant, so a missing or unreadable stamp counts as not fresh and gives
 * no "ago" phrase. Sidecar rows are worded around the media server name rather than the machine
 * name.
 */
package com.calrolia.tv.remote

/** A hub heartbeat older than this is NOT proof the machine is on. */
const val FRESH_WINDOW_MILLIS: Long = 11L * 60 * 1000

/** Name used when the backend hasn't supplied a home-server name. */
const val DEFAULT_MACHINE_NAME = "the computer at home"
/**
 * Used wherever a media server name is null or blank: in the badge, headline, publisher and
 * liveness lines.
 */
const val DEFAULT_MEDIA_SERVER_NAME = "your server"

/**
 * A null or blank server name falls back to DEFAULT_MACHINE_NAME. Both ingress modes are mapped
 * through desiredIngressOf, and ownership defaults to Ours.
 */
fun remoteHubState(
    server: AccountHomeServer,
    status: RemoteStatus,
    ownership: AwayRowOwnership = AwayRowOwnership.Ours,
): RemoteHubState = RemoteHubState(
    homeServerId = server.homeServerId,
    machineName = server.name?.takeIf { it.isNotBlank() } ?: DEFAULT_MACHINE_NAME,
    ingressMode = desiredIngressOf(status.ingressMode),
    desiredIngressMode = desiredIngressOf(status.desiredIngressMode),
    funnelHostname = status.funnelHostname,
    hubLastSeenAt = status.hubLastSeenAt,
    lastEnableError = status.lastEnableError,
    hubKind = server.hubKind,
    ownership = ownership,
)

/**
 * A null, blank or unparseable stamp is never fresh. A stamp in the future gives a negative age,
 * which still counts as fresh.
 */
fun hubIsFresh(hubLastSeenAt: String?, nowMillis: Long): Boolean {
    val seen = controlPlaneInstant(hubLastSeenAt) ?: return false
    // The bound is inclusive: seen at 10:00:00 and now 10:11:00 gives 660000 <= 660000, so fresh;
    // one second later it is stale.
    return nowMillis - seen.toEpochMilli() <= FRESH_WINDOW_MILLIS
}

/**
 * The freshness test is the same one hubIsFresh applies, so this line and the away headlines agree
 * on when a hub counts as online.
 */
fun hubLivenessLine(machineName: String, hubLastSeenAt: String?, nowMillis: Long): String =
    if (hubIsFresh(hubLastSeenAt, nowMillis)) {
        "$machineName is online."
    } else {
        "$machineName hasn't checked in recently - make sure it's on and Calrolia is up to date. " +
            "Your request will wait until it's next running."
    }

/**
 * Returns null only when the stamp cannot be parsed, so callers can choose wording that has no
 * time in it.
 */
fun agoPhrase(stamp: String?, nowMillis: Long): String? {
    val seen = controlPlaneInstant(stamp) ?: return null
    // Division truncates to whole minutes. The clamp turns a future stamp into 0, which reads
    // "just now".
    val minutes = ((nowMillis - seen.toEpochMilli()) / 60_000).coerceAtLeast(0)
    return when {
        minutes < 2 -> "just now"
        minutes < 60 -> "$minutes minutes ago"
        minutes < 120 -> "an hour ago"
        // For example, 150 minutes gives 150 / 60 = 2, "2 hours ago". 90 minutes is caught by the
        // branch above as "an hour ago".
        minutes < 1440 -> "${minutes / 60} hours ago"
        // From 2880 minutes on, the else branch divides by 1440, so 2880 reads "2 days ago".
        minutes < 2880 -> "a day ago"
        else -> "${minutes / 1440} days ago"
    }
}

/**
 * Compares only the trimmed text before the first dot, ignoring case, so "Den-PC.local" matches
 * "den-pc". A null or empty leading label on either side gives false.
 */
fun namesThisMachine(rowName: String?, localMachineName: String?): Boolean {
    val row = rowName?.trim()?.substringBefore('.')?.takeIf { it.isNotEmpty() } ?: return false
    val local = localMachineName?.trim()?.substringBefore('.')?.takeIf { it.isNotEmpty() } ?: return false
    return row.equals(local, ignoreCase = true)
}

/**
 * With linkMovedToSidecar the copy names only the media server, and machineName is not used.
 */
fun sharingMachineBadgeLine(
    machineName: String,
    mediaServerName: String?,
    linkMovedToSidecar: Boolean = false,
): String {
    val media = mediaServerName?.takeIf { it.isNotBlank() } ?: DEFAULT_MEDIA_SERVER_NAME
    if (linkMovedToSidecar) {
        return AwayTruthCopy.sharingFromServerBadge(media)
    }
    return "This PC ($machineName) shares $media outside your home. " +
        "Leave it running when you want to watch away from home."
}

/**
 * The Watch from anywhere request line: the headline, followed (unless the row
 * is not ours) by the liveness line when not live and the enable error copy
 * when the last enable failed.
 */
fun remoteRequestLine(
    state: RemoteHubState,
    nowMillis: Long,
    mediaServerName: String? = null,
    thisMachine: Boolean = false,
    linkMovedToSidecar: Boolean = false,
    addressAnswers: Boolean? = null,
): String = buildString {
    // This label feeds only enableErrorCopy. awayHeadlineLine builds its own label from the same
    // inputs.
    val machine = if (thisMachine) "${state.machineName} (this PC)" else state.machineName
    // Called with the same arguments that awayHeadlineLine passes, so the gating below tracks the
    // headline's case.
    val truth = awayTruth(state, nowMillis, linkMovedToSidecar = linkMovedToSidecar, answeredFreshNow = addressAnswers)
    append(
        awayHeadlineLine(
            state,
            nowMillis,
            mediaServerName,
            thisMachine,
            linkMovedToSidecar,
            addressAnswers,
        ),
    )
    // When the row belongs elsewhere, only the headline is shown, because liveness or error text
    // would describe a hub this device does not own.
    if (truth != AwayTruth.RowNotOurs) {
        if (!state.live) {
            append(" ").append(awayLivenessLine(state, nowMillis, mediaServerName, thisMachine))
        }
        // enableErrorCopy returns null for a blank code or "busy", and then nothing is appended.
        if (state.failed) {
            enableErrorCopy(state.lastEnableError, machine)?.let { append(" ").append(it) }
        }
    }
}

/**
 * Sidecar rows name the media server through AwayTruthCopy.nasName. Other rows use the machine
 * name, with " (this PC)" when thisMachine is set.
 */
fun awayPublisherName(
    state: RemoteHubState,
    mediaServerName: String?,
    thisMachine: Boolean = false,
): String = if (rowKindIsSidecar(state)) {
    AwayTruthCopy.nasName(mediaServerName?.takeIf { it.isNotBlank() } ?: DEFAULT_MEDIA_SERVER_NAME)
} else {
    if (thisMachine) "${state.machineName} (this PC)" else state.machineName
}

fun awayLivenessLine(
    state: RemoteHubState,
    nowMillis: Long,
    mediaServerName: String? = null,
    thisMachine: Boolean = false,
): String {
    // Sidecar rows hand freshness to AwayTruthCopy as a plain boolean. In the else branch
    // awayPublisherName always yields the machine name, because the row is not a sidecar.
    return if (rowKindIsSidecar(state)) {
        AwayTruthCopy.nasLiveness(
            mediaServerName?.takeIf { it.isNotBlank() } ?: DEFAULT_MEDIA_SERVER_NAME,
            hubIsFresh(state.hubLastSeenAt, nowMillis),
        )
    } else {
        hubLivenessLine(awayPublisherName(state, mediaServerName, thisMachine), state.hubLastSeenAt, nowMillis)
    }
}

/**
 * The control-plane's current Watch from anywhere statement for one device.
 * With [headlineOnly], a known request speaks only its headline.
 */
fun awayStatusLine(
    request: RemoteRequest,
    device: com.calrolia.tv.remote.AwayDevice,
    nowMillis: Long,
    mediaServerName: String? = null,
    thisMachine: Boolean = false,
    linkMovedToSidecar: Boolean = false,
    addressAnswers: Boolean? = null,
    headlineOnly: Boolean = false,
): String = when (request) {
    is RemoteRequest.Known ->
        if (headlineOnly) {
            // headlineOnly drops the liveness and enable-error sentences that remoteRequestLine
            // would add.
            awayHeadlineLine(request.state, nowMillis, mediaServerName, thisMachine, linkMovedToSidecar, addressAnswers)
        } else {
            remoteRequestLine(request.state, nowMillis, mediaServerName, thisMachine, linkMovedToSidecar, addressAnswers)
        }
    // Device-specific wording for signed-out and expired sessions comes from AwayStatusCopy. The
    // remaining cases use fixed text.
    RemoteRequest.SignedOut -> AwayStatusCopy.offForThisDevice(device)
    RemoteRequest.NoHomeServer -> "OFF - watching away from home is not set up for your household yet."
    RemoteRequest.SessionRejected -> AwayStatusCopy.sessionExpired(device)
    RemoteRequest.NotEntitled -> "OFF - Watch from anywhere is not unlocked on this Calrolia account yet."
    is RemoteRequest.Unavailable ->
        "Calrolia could not check Watch from anywhere just now. Watching at home is unaffected. " +
            "Calrolia's service may be waking up, or this device may be offline - look again in a minute."
}

/**
 * The headline statement of this home server's away truth, derived from the
 * [awayTruth] answer.
 */
fun awayHeadlineLine(
    state: RemoteHubState,
    nowMillis: Long,
    mediaServerName: String? = null,
    thisMachine: Boolean = false,
    linkMovedToSidecar: Boolean = false,
    addressAnswers: Boolean? = null,
): String {
    val machine = if (thisMachine) "${state.machineName} (this PC)" else state.machineName
    val media = mediaServerName?.takeIf { it.isNotBlank() } ?: DEFAULT_MEDIA_SERVER_NAME
    // The when is an expression, so every AwayTruth value must have a branch here.
    return when (awayTruth(state, nowMillis, linkMovedToSidecar = linkMovedToSidecar, answeredFreshNow = addressAnswers)) {
        AwayTruth.On ->
            "ON - $machine is sharing $media outside your home."
        AwayTruth.OnMoving ->
            AwayTruthCopy.moving(machine, media)
        AwayTruth.OnFromServer ->
            AwayTruthCopy.onFromServer(media)
        AwayTruth.OnServerQuiet ->
            AwayTruthCopy.serverQuiet(agoPhrase(state.hubLastSeenAt, nowMillis), media)
        AwayTruth.OnServerNotAnswering ->
            AwayTruthCopy.serverNotReachable(media)
        AwayTruth.OnUnconfirmed -> {
            // Without a parseable stamp, the wording leaves out "last confirmed" and its time.
            val ago = agoPhrase(state.hubLastSeenAt, nowMillis)
            if (ago == null) {
                "ON - $machine hasn't checked in. Open Calrolia there to be sure."
            } else {
                "ON, last confirmed $ago - $machine hasn't checked in since. Open Calrolia there to be sure."
            }
        }
        AwayTruth.OnNotAnswering ->
            AwayTruthCopy.notReachable(machine, media)
        AwayTruth.RowNotOurs ->
            "Watch from anywhere is set up elsewhere in your household. This device can't tell whether it is on from here."
        // Both waiting lines go through awayPublisherName, so a sidecar row names the media
        // server, not the PC.
        AwayTruth.WaitingOn ->
            "Waiting for ${awayPublisherName(state, mediaServerName, thisMachine)} to switch it on."
        AwayTruth.WaitingOff ->
            "Waiting for ${awayPublisherName(state, mediaServerName, thisMachine)} to switch it off."
        AwayTruth.Off -> "OFF - $media is only reachable at home."
    }
}

/**
 * Why an Off->On request errored, worded for the named machine. Null for a
 * blank code or one that needs no message ("busy").
 */
fun enableErrorCopy(code: String?, machineName: String): String? {
    // The code is trimmed and lowercased first, so " Busy " becomes "busy" and returns null. Any
    // code not listed falls to the generic retry message.
    val c = code?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
    return when (c) {
        "not_reachable_yet" -> "$machineName switched it on, but the public address isn't answering yet - give it a minute."
        "turned_off_at_hub" -> "Watch from anywhere is switched off on $machineName. Turn it on there once, and your other devices can do it from then on."
        "ports_exhausted" -> "$machineName's secure ports are all in use - open Calrolia there to sort it out."
        "needs_setup" -> "One-time setup is needed at $machineName first - open Calrolia there."
        "needs_tailscale_login" -> "$machineName needs a one-time Tailscale sign-in at the PC."
        "busy" -> null
        "not_entitled" -> "Watch from anywhere isn't unlocked on this Calrolia account yet."
        "disabled_by_hub" -> "$machineName has \"let your other devices turn Watch from anywhere on and off\" switched off. Turn it on there, or turn Watch from anywhere on at that PC."
        "not_ready", "not_colocated" -> "$machineName can't reach your server right now."
        "needs_signin" -> "Calrolia on $machineName was signed out - sign in there once."
        "server_not_verified" -> "$machineName found a server but couldn't confirm it's yours."
        else -> "$machineName couldn't turn watch from anywhere on. Try again in a moment."
    }
}

/**
 * Lenient instant parse for control-plane liveness strings: tries an ISO
 * instant, then an offset date-time, then a local date-time read as UTC.
 * Null, blank or unparseable text returns null.
 */
fun controlPlaneInstant(raw: String?): java.time.Instant? {
    // Surrounding whitespace is removed before parsing. Empty text returns null without attempting
    // a parse.
    val s = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // runCatching swallows each parse failure, and the formats are tried in order. Text with no
    // zone or offset fails the first two and is read as UTC by the third.
    return runCatching { java.time.Instant.parse(s) }.getOrNull()
        ?: runCatching { java.time.OffsetDateTime.parse(s).toInstant() }.getOrNull()
        ?: runCatching { java.time.LocalDateTime.parse(s).toInstant(java.time.ZoneOffset.UTC) }.getOrNull()
}
