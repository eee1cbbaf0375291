/*
 * Pins the pure rules the settings hub rests on, with no server involved. SettingsIa builds the
 * root rows from the pages that have content, the owner flag and whether the owner switch is
 * offered; SettingsFocusWalk moves between focusable stops; SettingsFocusWraps hands out
 * once-per-page focus claims until rearm; SettingsNav remembers the open page across a trip to a
 * full screen; trayDutyOf picks the close-to-tray duty; classifyPasswordChangeFailure maps a
 * server refusal to an outcome. SettingsNav is a shared object, so its test resets it first.
 */
package com.calrolia.tv.settings

import com.calrolia.tv.source.jellyfin.classifyPasswordChangeFailure
import org.jellyfin.sdk.api.client.exception.InvalidStatusException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The rules the settings hub rests on: its root rows, the focus walk and wraps, the page slot, the tray duty, password outcomes. */
class SettingsRulesTest {
    /**
     * Pages with content in every case; the administration page is added only where a case needs
     * it.
     */
    private val mine = setOf(SettingsPage.YOUR_SERVER, SettingsPage.PLAYBACK, SettingsPage.THIS_DEVICE)

    @Test
    fun theOwnerOpensEveryPageWithContentAndAMemberSeesTheOwnerPageLocked() {
        val owner = SettingsIa.rootRows(mine + SettingsPage.SERVER_ADMINISTRATION, isOwner = true, ownerSwitchOffered = true)
        // The owner gets one Open row per page with content, in TOP_LEVEL order.
        assertEquals(SettingsIa.TOP_LEVEL.filter { it in mine + SettingsPage.SERVER_ADMINISTRATION }.map { SettingsRootRow.Open(it) }, owner)
        val member = SettingsIa.rootRows(mine + SettingsPage.SERVER_ADMINISTRATION, isOwner = false, ownerSwitchOffered = true)
        // A member with the switch offered sees the administration page as a locked row rather
        // than an Open one.
        assertEquals(SettingsRootRow.OwnerOnlyForMember(SettingsPage.SERVER_ADMINISTRATION), member.single { it.page == SettingsPage.SERVER_ADMINISTRATION })
        // Without the switch offered the member does not see the page at all; an owner without the page's content neither.
        assertTrue(SettingsIa.rootRows(mine, isOwner = false, ownerSwitchOffered = false).none { it.page == SettingsPage.SERVER_ADMINISTRATION })
        assertTrue(SettingsIa.rootRows(mine, isOwner = true, ownerSwitchOffered = true).none { it.page == SettingsPage.SERVER_ADMINISTRATION })
        // Bands keep the list order and hold only their own pages.
        assertEquals(listOf(SettingsPage.YOUR_SERVER, SettingsPage.PLAYBACK), SettingsIa.rowsIn(SettingsGroup.YOUR_SERVER, owner).map { it.page })
    }

    @Test
    fun theFocusWalkWrapsWithAPointerAndStopsAtTheEndsWithARemote() {
        // Stops by index: 0 title, 1 control, 2 inert, 3 control, 4 inert, so only 1 and 3 take
        // focus.
        val page = listOf(SettingsStop.TITLE, SettingsStop.CONTROL, SettingsStop.INERT, SettingsStop.CONTROL, SettingsStop.INERT)
        assertEquals(1, SettingsFocusWalk.initialStop(page, SettingsShell.POINTER))
        assertEquals(3, SettingsFocusWalk.nextStop(page, 1, down = true, SettingsShell.POINTER))
        // With a pointer, down from the last control 3 wraps to 1 and up from 1 wraps to 3; with a
        // remote the same moves return null.
        assertEquals(1, SettingsFocusWalk.nextStop(page, 3, down = true, SettingsShell.POINTER))
        assertEquals(3, SettingsFocusWalk.nextStop(page, 1, down = false, SettingsShell.POINTER))
        assertNull(SettingsFocusWalk.nextStop(page, 3, down = true, SettingsShell.REMOTE))
        assertNull(SettingsFocusWalk.nextStop(page, 1, down = false, SettingsShell.REMOTE))
        // A stale index or a stop that takes no focus moves nothing; a lone control has nowhere to wrap.
        assertNull(SettingsFocusWalk.nextStop(page, 2, down = true, SettingsShell.POINTER))
        assertNull(SettingsFocusWalk.nextStop(page, 9, down = true, SettingsShell.POINTER))
        assertNull(SettingsFocusWalk.nextStop(listOf(SettingsStop.CONTROL), 0, down = true, SettingsShell.POINTER))
    }

    @Test
    fun theFirstAnchorIsClaimedOncePerPageAndTheSafeEntryOnlyAfterADestructiveFirst() {
        val wraps = SettingsFocusWraps(SettingsShell.POINTER)
        // The first claim on a page wins once; a later destructive claim fails and, with no
        // destructive first, the safe entry cannot be claimed.
        assertTrue(wraps.claimFirst())
        assertFalse(wraps.claimFirst(destructive = true))
        assertFalse(wraps.claimSafeEntry())
        wraps.rearm()
        // After rearm a destructive first claim opens the safe entry, which can itself be claimed
        // only once and stays flagged until the next rearm.
        assertTrue(wraps.claimFirst(destructive = true))
        assertTrue(wraps.claimSafeEntry())
        assertFalse(wraps.claimSafeEntry())
        assertTrue(wraps.opensOnSafeEntry)
        wraps.rearm()
        assertFalse(wraps.opensOnSafeEntry)
        // With a remote the shell never wraps.
        assertFalse(SettingsFocusWraps(SettingsShell.REMOTE).wrap)
    }

    @Test
    fun backStepsOutOfAPageAndAPageLeftForAFullScreenReopensOnce() {
        // SettingsNav is shared, so it is reset before use; back with no page open reports false.
        SettingsNav.reset()
        assertFalse(SettingsNav.back())
        SettingsNav.openPage(SettingsPage.THIS_DEVICE)
        SettingsNav.leaveForScreen()
        // A page left for a full screen reopens on the next enter; once back has closed it, a
        // further enter opens nothing.
        SettingsNav.enter()
        assertEquals(SettingsPage.THIS_DEVICE, SettingsNav.open)
        assertTrue(SettingsNav.back())
        assertNull(SettingsNav.open)
        SettingsNav.enter()
        assertNull(SettingsNav.open)
    }

    @Test
    fun hostingTheLinkWinsTheTrayDutyAndEachDutyHasItsOwnHint() {
        // When both hold, hosting the link wins over the sidecar holding it.
        assertEquals(TrayDuty.HOSTS_THE_LINK, trayDutyOf(hostsAnywhereLink = true, anywhereLinkOnSidecar = true))
        assertEquals(TrayDuty.SIDECAR_HOLDS_THE_LINK, trayDutyOf(hostsAnywhereLink = false, anywhereLinkOnSidecar = true))
        assertEquals(TrayDuty.NO_DUTY, trayDutyOf(hostsAnywhereLink = false, anywhereLinkOnSidecar = false))
        // Equal sizes mean no two duties share a hint.
        assertEquals(TrayDuty.entries.size, TrayDuty.entries.map { SettingsCopy.closeToTrayHint(it) }.toSet().size)
    }

    @Test
    fun eachServerRefusalReadsAsItsOwnOutcome() {
        val byStatus = mapOf(
            403 to PasswordChangeOutcome.WRONG_CURRENT,
            400 to PasswordChangeOutcome.EMPTY,
            429 to PasswordChangeOutcome.THROTTLED,
            401 to PasswordChangeOutcome.SESSION_ENDED,
            500 to PasswordChangeOutcome.UNREACHABLE,
        )
        // Each status maps to its own outcome, for example 429 to THROTTLED, and a 500 counts as
        // UNREACHABLE.
        byStatus.forEach { (status, outcome) -> assertEquals(outcome, classifyPasswordChangeFailure(InvalidStatusException(status, null))) }
        // A failure with no status, such as a refused connection, also reads as UNREACHABLE.
        assertEquals(PasswordChangeOutcome.UNREACHABLE, classifyPasswordChangeFailure(java.io.IOException("refused")))
        assertEquals(PasswordCopy.ERROR_WRONG_CURRENT, PasswordCopy.lineFor(PasswordChangeOutcome.WRONG_CURRENT))
    }
}
