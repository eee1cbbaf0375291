/*
 * Tests the profile picker's add path and the name keyboard. The first test drives the flow with
 * alice signed in: refresh, startAdd, typeName and submitAdd. It checks the stage and refusal line
 * after each bad name and the saved connection after a good one. The second test chains target,
 * withFocus, press and type on the keyboard alone.
 */
package com.calrolia.tv.members

import com.calrolia.tv.Profiles
import com.calrolia.tv.householdDoors
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Add a profile from the chip's picker, and the name keyboard it can be typed with. */
class AddProfileTest {
    @Test
    fun anEmptyOrTakenNameIsRefusedAndANewOneIsAddedAndSwitchedTo() {
        aliceOnACalroliaServer { server, prefs, source ->
            val flow = Profiles(householdDoors(prefs, source)).flow
            flow.refresh()
            // The Add entry is expected after every member row, so only the last row is read.
            assertEquals(ProfileRow.Add, flow.rows.last())

            flow.startAdd()
            // Spaces alone count as no name, so canSubmitName stays false.
            flow.typeName("   ")
            assertFalse(flow.canSubmitName)
            // Submitting anyway is refused: the flow stays on ADD and the action line carries the
            // NAME_SHAPE refusal.
            flow.submitAdd()
            assertEquals(ProfileStage.ADD, flow.stage)
            assertEquals(MemberCopy.addRefusal(ProfileAddOutcome.NAME_SHAPE), flow.actionLine)

            // The padded name is expected to be trimmed and then clash with the existing member
            // bob.
            flow.typeName(" bob ")
            flow.submitAdd()
            assertEquals(MemberCopy.addRefusal(ProfileAddOutcome.NAME_TAKEN), flow.actionLine)
            assertFalse(flow.switched)

            flow.typeName("Nan")
            flow.submitAdd()
            assertTrue(flow.switched, flow.actionLine)
            assertEquals(server.userId("Nan")!!, prefs.connection()!!.userId.replace("-", ""))
        }
    }

    @Test
    fun theNameKeyboardWrapsCapitalisesWordsAndKeepsToItsCap() {
        val a = ProfileNameKeyboard.Empty
        assertEquals(5, a.target(NameKeyMove.Left)) // A wraps to F
        assertEquals(ProfileNameKeyboard.Keys.indexOfFirst { it.kind == NameKeyKind.Space }, a.target(NameKeyMove.Up))
        // Down from 7 (column 3) lands on DEL, which spans columns 2 and 3.
        assertEquals(NameKeyKind.Backspace, ProfileNameKeyboard.Keys[a.withFocus(33).target(NameKeyMove.Down)].kind)
        // Grid presses capitalise each word's first letter; a space never leads or doubles.
        val space = ProfileNameKeyboard.Keys.indexOfFirst { it.kind == NameKeyKind.Space }
        // Key 0 gives A, key 1 a lowercase b, both spaces after it collapse to one, and key 2
        // starts a new word as C, giving "Ab C".
        val typed = a.press(space).press(0).press(1).press(space).press(space).press(2)
        assertEquals("Ab C", typed.name)
        // A character outside the keyboard's set leaves the name unchanged.
        assertEquals("Ab C", typed.type('#').name)
        // Forty typed characters overshoot the cap, so the name stops at MAX_NAME_LENGTH.
        val full = (1..40).fold(a) { k, _ -> k.type('x') }
        assertEquals(ProfileNameKeyboard.MAX_NAME_LENGTH, full.name.length)
        assertEquals("", full.press(ProfileNameKeyboard.Keys.indexOfFirst { it.kind == NameKeyKind.Clear }).name)
    }
}
