package com.calrolia.tv.server

import com.calrolia.tv.source.BackendKind

/**
 * The copy for the Settings screen's "Your server" card: the name line, the detail line
 * and the address label.
 */
object ServerCard {

    /** The title of the group the card lives under. */
    const val GROUP: String = "Your server"

    /** The noun fallback used where the app has no server name of its own. */
    const val DEFAULT_SERVER_NOUN: String = "your server"

    /** The detail line when neither an address nor an account is known. */
    const val NOT_CONNECTED: String = "Not connected"

    /**
     * Example: name "Living room", product "CalroliaServer", version "1.4" gives "Living room
     * (Calrolia Server 1.4)"; name "My Jellyfin box", version "10.9" gives "My Jellyfin box
     * (10.9)".
     */
    fun nameLine(identity: ServerIdentity, kind: BackendKind): String {
        val producer = serverDisplayKindLabel(identity.productName, kind)
        val version = versionFor(identity, kind)
        val name = identity.serverName?.trim()?.takeIf { it.isNotEmpty() }
        return when {
            // No self-chosen name: the plain kind, with its version when one is known.
            name == null -> if (version == null) producer else "$producer $version"

            // The server's name already says what it is: show the name once, plus the
            // version when there is one.
            namesTheKind(name, producer) ->
                if (version == null) name else "$name ($version)"

            // A free-form name, with the kind (and version) as attribution.
            version == null -> "$name ($producer)"
            else -> "$name ($producer $version)"
        }
    }

    /**
     * Does a self-chosen server [name] already contain [kindLabel] — both squashed to
     * lowercase letters and digits only.
     */
    private fun namesTheKind(name: String, kindLabel: String): Boolean {
        // Example: "calrolia-server" and "Calrolia Server" both squash to "navarreserver", so
        // punctuation and spacing in a chosen name don't cause the kind to repeat.
        fun squash(s: String) = s.filter { it.isLetterOrDigit() }.lowercase()
        return squash(name).contains(squash(kindLabel))
    }

    /**
     * The card's detail line: the address and the media account ("you are …", with
     * " (owner)" when [isOwner]), whichever are known, joined by " - ";
     * [NOT_CONNECTED] when neither is.
     */
    fun detailLine(address: String?, mediaUser: String?, isOwner: Boolean): String {
        // A blank address or account counts as unknown, the same as null.
        val addr = address?.trim()?.takeIf { it.isNotEmpty() }
        val account = mediaUser?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { "you are $it" + if (isOwner) " (owner)" else "" }
        val parts = listOfNotNull(addr, account)
        if (parts.isEmpty()) return NOT_CONNECTED
        return parts.joinToString(" - ")
    }

    /** Hosts that mean "this device", compared case-insensitively without the port. */
    private val LOOPBACK_HOSTS = listOf("127.0.0.1", "localhost", "[::1]")

    /** The word shown for a loopback address on a phone. */
    const val LOOPBACK_THIS_PHONE: String = "This phone"

    /** The word shown for a loopback address on a PC. */
    const val LOOPBACK_THIS_PC: String = "This PC"

    /**
     * The label for the saved address, or `null` when there is no address:
     *
     *  - an ordinary URL is shown as its host (see [prettyHostOf]).
     *  - a loopback address becomes [loopbackLabel], with " (port N)" appended when the
     *    address carries a port.
     */
    fun addressLabel(url: String?, loopbackLabel: String = LOOPBACK_THIS_PC): String? {
        val host = url?.let(::prettyHostOf)?.takeIf { it.isNotEmpty() } ?: return null
        val lastColon = host.lastIndexOf(':')
        val closeBracket = host.lastIndexOf(']')
        // "[::1]" has no port because its last colon sits before the bracket; "[::1]:8096" does
        // have one.
        val hasPort = lastColon >= 0 && lastColon > closeBracket // skip the colons inside [::1]
        val hostName = if (hasPort) host.substring(0, lastColon) else host
        // A trailing colon with nothing after it, as in "localhost:", counts as no port.
        val port = if (hasPort) host.substring(lastColon + 1).takeIf { it.isNotEmpty() } else null
        val loopback = LOOPBACK_HOSTS.any { it.equals(hostName, ignoreCase = true) }
        if (!loopback) return host
        if (port == null) return loopbackLabel
        return "$loopbackLabel (port $port)"
    }

    /** The host the URL points at: trimmed, without an `https://` or `http://` scheme and
     * without trailing slashes. */
    fun prettyHostOf(url: String): String =
        url.trim().removePrefix("https://").removePrefix("http://").trimEnd('/')

    /** The version tail for the name line. A Calrolia server reports
     * [ServerIdentity.calroliaVersion], accepted only when it is digits and dots; any other
     * kind reports [ServerIdentity.wireVersion] as given. Blank versions count as none. */
    fun versionFor(identity: ServerIdentity, kind: BackendKind): String? =
        when (serverDisplayKind(identity.productName, kind)) {
            // A Calrolia version such as "1.4-beta", or one made only of dots, is dropped, so the
            // name line shows no version.
            ServerDisplayKind.CALROLIA ->
                identity.calroliaVersion?.trim()?.takeIf { it.isNotEmpty() && isVersionNumber(it) }
            else -> identity.wireVersion?.trim()?.takeIf { it.isNotEmpty() }
        }

    // Digits and dots only, with at least one digit.
    private fun isVersionNumber(value: String): Boolean =
        value.all { it.isDigit() || it == '.' } && value.any { it.isDigit() }

    /** The server's own name for the copy action, `null` when it is missing or blank. */
    fun serverNameForCopy(identity: ServerIdentity): String? =
        identity.serverName?.trim()?.takeIf { it.isNotEmpty() }
}
