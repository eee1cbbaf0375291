package com.calrolia.tv.trakt

/** What Settings says about this device's Trakt link. */
sealed interface TraktLink {
    /** This build has no Trakt app: nothing to show. */
    data object Unavailable : TraktLink

    data object NotConnected : TraktLink

    /** Linked; [userName] once `/users/me` told it. */
    data class Connected(val userName: String?) : TraktLink

    /** Trakt answered 401 to a write: the token is gone. */
    data object SignedOut : TraktLink

    /** Trakt refused a write ([kind]); [upgradeUrl] explains it when Trakt gave one. */
    data class Refused(val kind: TraktRefusal, val upgradeUrl: String?) : TraktLink
}
