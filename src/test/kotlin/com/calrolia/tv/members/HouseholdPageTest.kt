package com.calrolia.tv.members

import com.calrolia.tv.Profiles
import com.calrolia.tv.householdDoors
import com.calrolia.tv.settings.MemberActionOutcome
import com.calrolia.tv.source.jellyfin.HouseholdMembersController
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The owner's Household page: add a member, give them a PIN, switch to them with it, and remove them again. */
class HouseholdPageTest {
    @Test
    fun theOwnerAddsAMemberWithAPinWhomTheChipSwitchesToAndRemovesThemAgain() {
        aliceOnACalroliaServer { server, prefs, source ->
            val users = HouseholdMembersController(source.provider)
            val door = MemberDoorClient()
            // A name of spaces alone is refused with NAME_NEEDED.
            assertEquals(MemberActionOutcome.NAME_NEEDED, users.addMember("  ", "x"))
            assertEquals(MemberActionOutcome.DONE, users.addMember("Dee", "dee-pass"))
            val dee = users.members().single { it.name == "Dee" }
            assertTrue(dee.hasPassword)
            val c = prefs.connection()!!
            // setPin takes Dee's id with dashes stripped, while removeMember below takes it as
            // members() returned it.
            assertEquals(MemberPinOutcome.DONE, door.setPin(c.serverUrl, c.accessToken, dee.id.replace("-", ""), "2468"))

            val profiles = Profiles(householdDoors(prefs, source))
            // refresh runs before open, so household is loaded when Dee is picked.
            profiles.flow.refresh()
            profiles.open()
            val flow = profiles.flow
            flow.pick(flow.household!!.members.single { it.name == "Dee" })
            assertEquals(ProfileStage.SECRET, flow.stage)
            // A wrong PIN leaves nobody switched; only the PIN set above switches.
            flow.submit("1111")
            assertFalse(flow.switched)
            flow.submit("2468")
            assertTrue(flow.switched, flow.actionLine)
            assertEquals(server.userId("Dee")!!, prefs.connection()!!.userId.replace("-", ""))

            // Back as the owner, Dee is removed and gone from the list.
            source.bundle.setupFlow.signInWithPassword("alice", "alice-pass")
            assertEquals(MemberActionOutcome.DONE, users.removeMember(dee.id))
            assertFalse(users.members().any { it.name == "Dee" })
        }
    }
}
