package com.calrolia.tv.setup

/** Are two server base URLs the same server, ignoring surrounding spaces, a trailing slash and case? [normalizeServerUrl] does the work. */
fun sameServerUrl(
    a: String?,
    b: String?,
): Boolean = normalizeServerUrl(a) == normalizeServerUrl(b)

/**
 * Does Back pop the setup wizard a step, or does it leave it?
 *
 * Back is consumed on every step but the first; on the first step it is consumed only when setup may be left.
 */
fun setupBackConsumes(
    atFirstStep: Boolean,
    canLeaveSetup: Boolean,
): Boolean = !atFirstStep || canLeaveSetup

private fun normalizeServerUrl(value: String?): String? = value?.trim()?.trimEnd('/')?.lowercase()
