package com.calrolia.tv.settings

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.Stable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

/**
 * Focus bookkeeping for the Settings page: the first and last anchors a wrap lands on, a one-shot
 * claim of the first anchor per epoch, and a safe entry that takes focus instead when the first
 * anchor is destructive.
 */
@Stable
public class SettingsFocusWraps(
    public val shell: SettingsShell = SettingsShell.POINTER,
) {
    /** Whether focus wraps in this shell. */
    public val wrap: Boolean
        get() = SettingsFocusWalk.wraps(shell)

    /** The walk's first and last anchors. */
    public val first: FocusRequester = FocusRequester()
    public val last: FocusRequester = FocusRequester()

    /** Advances on each [rearm]; every claim is one-shot per epoch. */
    public var epoch: Int = 0
        /**
         * Only rearm moves the epoch forward, which is how a new round of claims gets opened.
         */
        private set

    /**
     * -1 never matches an epoch, because epochs start at 0 and only go up, so the first claim in
     * an epoch succeeds.
     */
    private var claimedEpoch: Int = -1

    /** Where focus opens when the first anchor is destructive. */
    public val safeEntry: FocusRequester = FocusRequester()
    /**
     * Any caller that touches safeEntryView must opt in to ExperimentalFoundationApi.
     */
    @ExperimentalFoundationApi
    public val safeEntryView: BringIntoViewRequester = BringIntoViewRequester()

    private var destructiveFirstEpoch: Int = -1
    private var safeEntryEpoch: Int = -1

    /** True when this epoch's first anchor is destructive and the safe entry was claimed. */
    public val opensOnSafeEntry: Boolean
        get() = destructiveFirstEpoch == epoch && safeEntryEpoch == epoch

    /** Starts a new epoch, so every claim may be made again. */
    public fun rearm() {
        // Once the epoch moves on, no stored claim matches it, so every claim can be made again.
        epoch++
        claimedEpoch = -1
        destructiveFirstEpoch = -1
        safeEntryEpoch = -1
    }

    /**
     * Claims the first anchor once per epoch. [destructive] marks that first anchor as destructive,
     * so the safe entry may be claimed in its place.
     */
    public fun claimFirst(destructive: Boolean = false): Boolean {
        // Any later call in the same epoch returns false, even if it passes destructive.
        if (claimedEpoch == epoch) return false
        claimedEpoch = epoch
        // Only the first claim of an epoch can mark the first anchor destructive. A
        // non-destructive first claim leaves the safe entry closed for the whole epoch.
        if (destructive) destructiveFirstEpoch = epoch
        return true
    }

    /** Claims the safe entry once per epoch, only after a destructive first anchor was claimed. */
    public fun claimSafeEntry(): Boolean {
        // Both conditions have to hold: the first anchor must have been claimed as destructive in
        // this epoch, and the safe entry not yet claimed in it.
        if (destructiveFirstEpoch == epoch && safeEntryEpoch != epoch) {
            safeEntryEpoch = epoch
            return true
        }
        return false
    }
}

/** The Settings page's [SettingsFocusWraps], for the rows drawn inside it; null outside a Settings page. */
public val LocalSettingsFocusWraps: ProvidableCompositionLocal<SettingsFocusWraps?> =
    staticCompositionLocalOf { null }

/**
 * Makes this control the page's safe entry when [granted]: it answers [SettingsFocusWraps.safeEntry]
 * and is brought into view through [SettingsFocusWraps.safeEntryView]. Without [wraps], or when the
 * claim was not granted, the modifier is returned unchanged.
 */
@OptIn(ExperimentalFoundationApi::class)
public fun Modifier.settingsSafeEntry(wraps: SettingsFocusWraps?, granted: Boolean): Modifier =
    if (wraps == null || !granted) this
    else focusRequester(wraps.safeEntry).bringIntoViewRequester(wraps.safeEntryView)
