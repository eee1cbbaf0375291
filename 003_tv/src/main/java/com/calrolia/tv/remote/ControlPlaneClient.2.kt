package com.calrolia.tv.remote

const val PURPOSE_COMPANION_CLAIM = "companion_claim"

/**
 * Mints a companion-claim code for the signed-in owner. Returns null on any failure: no stored
 * session, a blank session, a failed call, or a blank code.
 */
suspend fun mintCompanionClaimCode(
    control: ControlPlaneClient,
    accounts: AccountStore,
): String? {
    val session = runCatching { accounts.sessionToken() }.getOrNull()?.takeIf { it.isNotBlank() } ?: return null
    return when (val r = runCatching { control.mintCompanionClaim(session) }.getOrNull()) {
        is CpResult.Ok<PairingCodeResult> -> r.value.code.takeIf { it.isNotBlank() }
        else -> null
    }
}

/**
 * Composes the client header value `shell/version`, using "dev" when [version] is null or blank.
 * Returns null unless the result is 1..32 characters drawn from `[A-Za-z0-9._\-+/]`.
 */
fun calroliaClientHeader(shell: String, version: String?): String? {
    val v = version?.trim()?.takeIf { it.isNotEmpty() } ?: "dev"
    val candidate = "${shell.trim()}/$v"
    val allowed = candidate.all { isClientHeaderChar(it) }
    // For example, shell "tv" with version " 1.2 " gives "tv/1.2". The length limit applies to the
    // composed string.
    return if (candidate.length in 1..32 && allowed) candidate else null
}

/**
 * && binds tighter than ||, so the ASCII limit applies only to letters and digits; without code <
 * 128, letters such as 'é' would pass.
 */
private fun isClientHeaderChar(c: Char): Boolean =
    c.isLetterOrDigit() && c.code < 128 || c == '.' || c == '_' || c == '-' || c == '+' || c == '/'

/**
 * Classifies this failure: a 401 (or the `unauthorized` / `http_401` codes) means the session was
 * rejected; a network error, a 5xx, a 408 or a 429 is transient; anything else is [CpFailureKind.Other].
 */
val CpResult.Error.kind: CpFailureKind
    get() = when {
        // This is checked first, so a 401 counts as SessionRejected even when the code is
        // network_error.
        status == 401 || code == "unauthorized" || code == "http_401" -> CpFailureKind.SessionRejected
        code == "network_error" -> CpFailureKind.Transient
        // With no status, only network_error is transient; any other failure without a status
        // falls to Other.
        status != null && (status >= 500 || status == 408 || status == 429) -> CpFailureKind.Transient
        else -> CpFailureKind.Other
    }

/** True when the control plane rejected the owner's session ([CpFailureKind.SessionRejected]). */
fun CpResult.Error.isDefinitiveAuthFailure(): Boolean =
    kind == CpFailureKind.SessionRejected

/** True for a 404 whose code is not `home_server_not_found`. */
fun CpResult.Error.isRouteAbsent(): Boolean =
    status == 404 && code != "home_server_not_found"

/**
 * Reduces a funnel hostname to a bare lowercase host: strips the scheme, trailing slashes and a
 * numeric port. Returns null when nothing is left.
 */
fun bareFunnelHost(funnelHostname: String?): String? {
    val bare = funnelHostname?.trim()
        ?.removePrefix("https://")
        ?.removePrefix("http://")
        ?.trimEnd('/')
        ?.lowercase()
        ?.takeIf { it.isNotEmpty() }
        ?: return null
    val idx = bare.lastIndexOf(':')
    if (idx > 0 && idx != bare.length - 1) {
        val suffix = bare.substring(idx + 1)
        return if (suffix.all { it.isDigit() }) bare.substring(0, idx) else bare
    }
    return bare
}

/**
 * Parses the raw desired-ingress string: `funnel` and `off` (case-insensitive, trimmed) map to their
 * [DesiredIngress] values; anything else, or null, is null.
 */
fun desiredIngressOf(raw: String?): DesiredIngress? = when (raw?.trim()?.lowercase()) {
    "funnel" -> DesiredIngress.Funnel
    "off" -> DesiredIngress.Off
    else -> null
}
