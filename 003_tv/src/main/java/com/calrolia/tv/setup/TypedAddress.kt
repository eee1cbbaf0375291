package com.calrolia.tv.setup

import com.calrolia.tv.source.BackendKind

/**
 * Which software an address that was typed belongs to. Only a recognised product name is taken as an
 * answer; an answer without a product name is read as Emby, and only when Emby is registered. Anything
 * else asks the user to pick.
 */
object TypedAddress {

    fun verdict(probe: ServerProbe?, registered: List<BackendKind>): Verdict {
        if (probe == null) {
            return Verdict.Ask(TypedAddressCopy.NO_ANSWER)
        }
        // A null or all-blank product name becomes empty here, so it counts as no product name.
        val product = probe.productName?.trim() ?: ""
        // This check comes before the Jellyfin match; either way the answer is Jellyfin with the
        // untrimmed name.
        if (ServerAutoDetect.isCalroliaServer(product)) {
            return Verdict.Answered(BackendKind.JELLYFIN, probe.productName)
        }
        // Case-insensitive substring, so "Jellyfin Server" matches.
        if (product.contains("jellyfin", ignoreCase = true)) {
            return Verdict.Answered(BackendKind.JELLYFIN, probe.productName)
        }
        if (product.isNotEmpty()) {
            return Verdict.Ask(TypedAddressCopy.UNKNOWN_PRODUCT)
        }
        // The server answered with some identity but no product name.
        val spoke = !probe.serverName.isNullOrBlank() ||
            !probe.serverId.isNullOrBlank() ||
            !probe.version.isNullOrBlank()
        // At least one identity field must be non-blank, and Emby is only chosen when registered.
        if (spoke && BackendKind.EMBY in registered) {
            return Verdict.Answered(BackendKind.EMBY, null)
        }
        return Verdict.Ask(TypedAddressCopy.NO_PRODUCT)
    }

    sealed interface Verdict {
        data class Answered(val kind: BackendKind, val productName: String?) : Verdict
        data class Ask(val why: String) : Verdict
    }
}
