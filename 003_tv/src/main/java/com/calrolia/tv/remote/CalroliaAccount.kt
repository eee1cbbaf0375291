package com.calrolia.tv.remote

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * The Calrolia account on this device, for the account page: sign in with the emailed code, sign
 * out, delete the account, and the unlock offer. A call that fails returns the control plane's
 * message; null means it went through. The entitlement is only ever what the control plane says.
 */
class CalroliaAccount(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val deviceLabel: String,
    private val platform: String = "windows",
) {
    val state: Flow<AccountState> get() = accounts.state

    /** The signed-in devices, and removing one. */
    val devices = AccountDevices(control, accounts)

    /** Asks the control plane to email a sign-in code to [email]. */
    suspend fun requestCode(email: String): String? = control.requestCode(email.trim()).failure()

    /** Signs in with the emailed [code]; on success the session is stored. */
    suspend fun verify(email: String, code: String): String? =
        when (val r = control.verify(email.trim(), code.trim(), deviceLabel, platform)) {
            is CpResult.Ok -> {
                accounts.saveSession(r.value.accountId, r.value.sessionToken, email.trim(), r.value.entitled, SessionOrigin.SIGN_IN)
                null
            }
            is CpResult.Error -> r.message
        }

    /** Reads the entitlement again and keeps it; a rejected session signs this device out. */
    suspend fun refresh(): String? {
        val token = accounts.sessionToken() ?: return null
        return when (val r = control.getEntitlement(token)) {
            is CpResult.Ok -> { accounts.saveEntitled(r.value.entitled); null }
            is CpResult.Error -> { if (r.isDefinitiveAuthFailure()) accounts.clear(); r.message }
        }
    }

    /** Signs this device out; it is signed out here even when the control plane can't be reached. */
    suspend fun signOut(): String? {
        val failure = accounts.sessionToken()?.let { control.signOut(it).failure() }
        accounts.clear()
        return failure
    }

    /** Deletes the account, when [AccountState.offersAccountDeletion] allows it on this device. */
    suspend fun deleteAccount(): String? {
        val token = accounts.sessionToken() ?: return null
        if (!accounts.state.first().offersAccountDeletion(holdsAwayBundle = false)) return DELETE_NOT_HERE
        return control.deleteAccount(token).failure() ?: run { accounts.clear(); null }
    }

    /** Starts the unlock purchase: [openInBrowser] gets the checkout page. Paying happens there, never here. */
    suspend fun unlock(openInBrowser: (String) -> Unit): String? {
        val token = accounts.sessionToken() ?: return SIGN_IN_FIRST
        return when (val r = control.webCheckout(token)) {
            is CpResult.Ok -> runCatching { openInBrowser(r.value.checkoutUrl) }.exceptionOrNull()?.let { r.value.checkoutUrl }
            is CpResult.Error -> r.message
        }
    }

    private fun CpResult<Unit>.failure(): String? = (this as? CpResult.Error)?.message

    companion object {
        const val SIGN_IN_FIRST = "Sign in to your Calrolia account first."
        const val DELETE_NOT_HERE = "This device joined with a pairing code, so it can't delete the account."
    }
}
