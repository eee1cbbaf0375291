package com.calrolia.tv.remote

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset

const val DEFAULT_MACHINE_NAME: String = "the computer at home"

fun remoteHubState(
    server: AccountHomeServer,
    status: RemoteStatus,
    ownership: AwayRowOwnership = AwayRowOwnership.Ours,
): RemoteHubState = RemoteHubState(
    homeServerId = server.homeServerId,
    // The liveness line names the machine; a row that arrives nameless falls
    // back to "the computer at home" so the copy stays intact.
    machineName = server.name?.takeIf { it.isNotBlank() } ?: DEFAULT_MACHINE_NAME,
    actual = desiredIngressOf(status.ingressMode),
    desired = desiredIngressOf(status.desiredIngressMode),
    funnelHostname = status.funnelHostname,
    hubLastSeenAt = status.hubLastSeenAt,
    lastEnableError = status.lastEnableError,
    hubKind = server.hubKind,
    ownership = ownership,
)

/**
 * Freshness window for [RemoteHubState.hubLastSeenAt]: 11 minutes. Anything
 * older means the machine has gone quiet from the cloud side, so it is treated
 * as not fresh.
 */
const val FRESH_WINDOW_MILLIS: Long = 11 * 60 * 1000L

/**
 * True when the machine's last heartbeat is recent enough that it is (almost
 * certainly) running and reachable. A missing or unparseable stamp counts as
 * not fresh: we can't prove liveness.
 */
fun hubIsFresh(hubLastSeenAt: String?, nowMillis: Long): Boolean {
    val seen = controlPlaneInstant(hubLastSeenAt) ?: return false
    // A stamp in the future gives a negative age, which still counts as fresh.
    val age = nowMillis - seen.toEpochMilli()
    // The boundary is inclusive: an age of exactly 660,000 ms (11 minutes) is still fresh.
    return age <= FRESH_WINDOW_MILLIS
}

/**
 * The single-line liveness framing: reassure while everything is fine, and on
 * a stale heartbeat put the actionable next step plainly.
 */
fun hubLivenessLine(
    machineName: String,
    hubLastSeenAt: String?,
    nowMillis: Long,
): String = if (hubIsFresh(hubLastSeenAt, nowMillis)) {
    "$machineName is online."
} else {
    "$machineName hasn't checked in recently - make sure it's on and Calrolia is up to date. " +
        "Your request will wait until it's next running."
}

/**
 * A past moment as a calm relative "when" - "just now", "15 minutes ago",
 * "3 hours ago", "2 days ago". Returns null when the stamp is missing or
 * unparseable.
 */
fun agoPhrase(stamp: String?, nowMillis: Long): String? {
    val seen = controlPlaneInstant(stamp) ?: return null
    // Integer division rounds down to whole minutes, and a future stamp is clamped to 0, so it
    // reads "just now".
    val minutes = ((nowMillis - seen.toEpochMilli()) / 60_000).coerceAtLeast(0)
    return when {
        minutes < 2 -> "just now"
        minutes < 60 -> "$minutes minutes ago"
        minutes < 120 -> "an hour ago"
        // Hours are floored. For example, 150 minutes gives "2 hours ago", and 119 minutes falls
        // in the branch above as "an hour ago".
        minutes < 60 * 24 -> "${minutes / 60} hours ago"
        // Up to 2,879 minutes reads "a day ago". From 2,880 minutes the days are floored, so that
        // gives "2 days ago".
        minutes < 60 * 48 -> "a day ago"
        else -> "${minutes / (60 * 24)} days ago"
    }
}

/**
 * Is this pairing row the hub named on the PC that is running Calrolia right
 * here? Compared case-insensitively, with DNS suffixes ignored so a device
 * reporting `mypc.local` matches a row registered as `mypc`. Unknown on either
 * side is simply false.
 */
fun namesThisMachine(rowName: String?, localMachineName: String?): Boolean {
    // Everything from the first dot on is dropped before comparing, so "MyPC.local" matches
    // "mypc". A name that is blank or starts with a dot leaves nothing and returns false.
    val row = rowName?.trim()?.substringBefore('.')?.takeIf { it.isNotEmpty() } ?: return false
    // The local name is trimmed the same way as the row name, so a suffix on either side is
    // ignored.
    val local = localMachineName?.trim()?.substringBefore('.')?.takeIf { it.isNotEmpty() } ?: return false
    return row.equals(local, ignoreCase = true)
}

/**
 * "This PC shares your own server outside your home." - the row-level badge a
 * player reads on a PC card.
 *
 * [linkMovedToSidecar] swaps the line for the shared from-server badge instead
 * of claiming this PC shares it outside your home.
 */
fun sharingMachineBadgeLine(
    machineName: String,
    mediaServerName: String?,
    linkMovedToSidecar: Boolean = false,
): String {
    // A null or blank server name falls back to "your server", the same as in the headline.
    val media = mediaServerName?.takeIf { it.isNotBlank() } ?: DEFAULT_MEDIA_SERVER_NAME
    // A moved link returns the shared badge, and the machine name is not used.
    if (linkMovedToSidecar) return AwayTruthCopy.sharingFromServerBadge(media)
    return "This PC ($machineName) shares $media outside your home. " +
        "Leave it running when you want to watch away from home."
}

const val DEFAULT_MEDIA_SERVER_NAME: String = "your server"

/**
 * The single away-from-home truth line: the shared headline, followed - for a
 * row that is ours - by the liveness line when the machine isn't live and the
 * failure copy when an enable failed.
 *
 * [thisMachine] flags that this card is the machine Calrolia is running on, so
 * the line names it with a "(this PC)" suffix.
 */
fun remoteRequestLine(
    state: RemoteHubState,
    nowMillis: Long,
    mediaServerName: String? = null,
    thisMachine: Boolean = false,
    linkMovedToSidecar: Boolean = false,
    addressAnswers: Boolean? = null,
): String {
    val machine = if (thisMachine) "${state.machineName} (this PC)" else state.machineName
    // A row that's not ours stays silent about the machine.
    val isOurs = awayTruth(
        state,
        nowMillis,
        linkMovedToSidecar = linkMovedToSidecar,
        addressAnswers = addressAnswers,
    ) != AwayTruth.RowNotOurs
    val headline = awayHeadlineLine(
        state = state,
        nowMillis = nowMillis,
        mediaServerName = mediaServerName,
        thisMachine = thisMachine,
        linkMovedToSidecar = linkMovedToSidecar,
        addressAnswers = addressAnswers,
    )
    // Each extra sentence is joined with one space after the headline. The order is headline, then
    // liveness, then failure.
    return buildString {
        append(headline)
        if (isOurs) {
            // The liveness line is added only when the hostname is missing or the actual ingress
            // isn't Funnel.
            if (!state.live) {
                append(" ").append(hubLivenessLine(machineName = machine, hubLastSeenAt = state.hubLastSeenAt, nowMillis = nowMillis))
            }
            // A failure is shown only while a transition is pending. An error left over after the
            // transition settles is not shown.
            if (state.failed) {
                enableErrorCopy(state.lastEnableError, machine)?.let { append(" ").append(it) }
            }
        }
    }
}

/**
 * The headline line on any surface: the shared [awayTruth] answer plus the
 * surface naming (this-machine suffix, display-ready media name).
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
    val truth = awayTruth(state, nowMillis, linkMovedToSidecar = linkMovedToSidecar, addressAnswers = addressAnswers)
    // This `when` has no else branch, so any new AwayTruth value must get a line here.
    return when (truth) {
        AwayTruth.Off -> "OFF - $media is only reachable at home."
        AwayTruth.On -> "ON - $machine is sharing $media " +
            "outside your home."
        AwayTruth.WaitingOn -> "Waiting for $machine to switch it on."
        AwayTruth.WaitingOff -> "Waiting for $machine to switch it off."
        AwayTruth.OnUnconfirmed -> {
            val ago = agoPhrase(state.hubLastSeenAt, nowMillis)
            if (ago == null) {
                "ON - $machine hasn't checked in. " +
                    "Open Calrolia there to be sure."
            } else {
                "ON, last confirmed $ago - $machine hasn't " +
                    "checked in since. Open Calrolia there to be sure."
            }
        }
        AwayTruth.OnNotAnswering -> AwayTruthCopy.notReachable(machine, media)
        AwayTruth.OnFromServer -> AwayTruthCopy.onFromServer(media)
        AwayTruth.OnMoving -> AwayTruthCopy.moving(machine, media)
        AwayTruth.OnServerQuiet -> AwayTruthCopy.serverQuiet(agoPhrase(state.hubLastSeenAt, nowMillis), media)
        AwayTruth.OnServerNotAnswering -> AwayTruthCopy.serverNotReachable(media)
        // This device isn't driving the hub the row names: it can't speak for
        // the machine running watch-from-anywhere, so relay nothing about it.
        AwayTruth.RowNotOurs -> "Watch from anywhere is set up elsewhere in your household. " +
            "This device can't tell whether it is on from here."
    }
}

/**
 * Calm player copy for a remembered enable failure code. Each either says what
 * to do next on the PC, or what is transient. Unknown codes get a calm generic
 * line, never a raw string.
 */
fun enableErrorCopy(code: String?, machineName: String): String? = when (code?.trim()?.lowercase()?.ifEmpty { null }) {
    null -> null
    "not_entitled" -> "Watch from anywhere isn't unlocked on this Calrolia account yet."
    "needs_tailscale_login" -> "$machineName needs a one-time Tailscale sign-in at the PC."
    "not_colocated" -> "$machineName can't reach your server right now."
    // Transient - the one code we stay quiet about.
    "busy" -> null
    // The public address isn't answering yet; transient, named plainly instead
    // of the unknown-code fallback.
    "not_reachable_yet" ->
        "$machineName switched it on, but the public address isn't answering yet - give it a minute."
    "not_ready" -> "$machineName can't reach your server right now."
    "turned_off_at_hub" ->
        "Watch from anywhere is switched off on $machineName. Turn it on there once, and your other devices can do it from then on."
    "needs_setup" -> "One-time setup is needed at $machineName first - open Calrolia there."
    "ports_exhausted" -> "$machineName's secure ports are all in use - open Calrolia there to sort it out."
    "needs_signin" -> "Calrolia on $machineName was signed out - sign in there once."
    "disabled_by_hub" ->
        "$machineName has \"let your other devices turn remote on and off\" switched off. Turn it on there, or turn watch-from-anywhere on at that PC."
    "server_not_verified" ->
        "$machineName found a server but couldn't confirm it's yours."
    else -> "$machineName couldn't turn watch from anywhere on. Try again in a moment."
}

/**
 * Parses a control-plane timestamp defensively: an instant, an offset date-time,
 * or a naive local date-time (no offset), which is read as UTC. Returns null
 * when the stamp is missing or nothing parses, so callers treat a bad stamp as
 * not fresh.
 */
fun controlPlaneInstant(raw: String?): Instant? {
    // A blank or whitespace-only stamp is treated as missing.
    val stamp = raw?.trim()?.ifEmpty { null } ?: return null
    // The parsers run from strictest to loosest. A stamp with an explicit offset is read with that
    // offset, and only a stamp without one reaches the UTC fallback. A parse failure is swallowed
    // so the next form can be tried.
    stamp.runCatching { Instant.parse(this) }.getOrNull()?.let { return it }
    stamp.runCatching { OffsetDateTime.parse(this).toInstant() }.getOrNull()?.let { return it }
    // A stamp with no offset is taken as UTC. The device's own zone is never used.
    stamp.runCatching { LocalDateTime.parse(this).toInstant(ZoneOffset.UTC) }.getOrNull()?.let { return it }
    return null
}
