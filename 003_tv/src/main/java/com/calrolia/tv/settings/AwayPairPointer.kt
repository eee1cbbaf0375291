package com.calrolia.tv.settings

/** Copy and visibility rule for the settings row that points to away-from-home pairing. */
object AwayPairPointer {

    const val ROW = "Set up watching away from home"
    const val HINT = "Pair this phone with a code from your TV or computer, and it keeps working when you go out"

    /** Whether anyone is signed in, and whether they are entitled if so. */
    enum class Account { NONE, ENTITLED, NOT_ENTITLED }

    /** NONE when nobody is signed in, otherwise the entitlement answer. */
    fun accountFor(signedIn: Boolean, entitled: Boolean): Account = when {
        // Checked first, so the entitlement flag is ignored for a signed-out device.
        !signedIn -> Account.NONE
        entitled -> Account.ENTITLED
        else -> Account.NOT_ENTITLED
    }

    /**
     * The row shows while this device holds no away bundle yet, unless the signed-in account is
     * known not to be entitled.
     */
    fun showsRow(account: Account, hasAwayBundle: Boolean): Boolean =
        !hasAwayBundle && account != Account.NOT_ENTITLED
}
