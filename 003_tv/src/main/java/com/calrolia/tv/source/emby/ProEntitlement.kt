package com.calrolia.tv.source.emby

import com.calrolia.tv.accountEntitlement
import com.calrolia.tv.entitledBy
import com.calrolia.tv.remote.AccountStore

/**
 * The Calrolia unlock (away-from-home access, downloads) as the Emby backend asks it. It grants
 * nothing by itself: it answers what the account's entitlement answers.
 */
object ProEntitlement {

    /** Whether the account behind [store] is entitled; null asks the program's own account ([accountEntitlement]). */
    suspend fun isUnlocked(store: AccountStore?): Boolean =
        (if (store == null) accountEntitlement() else entitledBy(store)).invoke()
}
