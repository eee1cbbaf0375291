package com.calrolia.tv.remote

/** Result of redeeming an operator-entered pairing code. */
sealed interface PairingRedeemed {
    /**
     * Paired with the desktop reachable at [funnelHostname]. [entitled] is the
     * entitlement flag reported alongside it.
     */
    data class Paired(
        val funnelHostname: String,
        val entitled: Boolean,
    ) : PairingRedeemed

    /**
     * The desktop is signed in but not publishing. [entitled] is still
     * surfaced so the UI can render the matching reason.
     */
    data class SignedInNotPublishing(
        val entitled: Boolean,
    ) : PairingRedeemed

    /** The pairing carried no verified server identity. */
    data object Unverified : PairingRedeemed

    /**
     * The desktop declared a server kind this app version does not recognise;
     * [named] is the declared kind's name.
     */
    data class UnknownServerKind(
        val named: String,
    ) : PairingRedeemed

    /**
     * The pairing redemption was refused: [message] is user-facing, [code] the
     * optional server error code.
     */
    data class Refused(
        val message: String,
        val code: String?,
    ) : PairingRedeemed

    /** The operator entered an empty / whitespace-only code. */
    data object EmptyCode : PairingRedeemed
}
