package com.calrolia.tv.setup

import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.members.MemberDoorClient
import com.calrolia.tv.members.ProfileNameInput
import com.calrolia.tv.members.ProfileRow
import com.calrolia.tv.openPrefs
import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import com.calrolia.tv.source.jellyfin.LibraryScopeRepository
import com.calrolia.tv.source.jellyfin.MemberSwitchController
import com.calrolia.tv.source.jellyfin.SetupController
import com.calrolia.tv.source.jellyfin.calroliaJellyfin
import com.calrolia.tv.source.jellyfin.jellyfinMediaSource
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The wizard's "Who's watching" step: picking a member on a Calrolia server switches the stored session to them. */
class WhoIsWatchingTest {
    @Test
    fun pickingAMemberSwitchesTheStoredSessionToThem() = runBlocking {
        val media = Files.createTempDirectory("calrolia-media").toFile().also { makeSampleMedia(it) }
        JellyfinStandIn.start(media, productName = "CalroliaServer").use { server ->
            val prefs = openPrefs(Files.createTempDirectory("calrolia-config").toFile())
            val jellyfin = calroliaJellyfin(prefs)
            // With isEntitled fixed to false, the test runs as an account without entitlement.
            val provider = JellyfinClientProvider(jellyfin, prefs, TransportClassifier(), isEntitled = { false })
            val setup = SetupController(jellyfin, prefs, LibraryScopeRepository(provider))
            val bundle = jellyfinMediaSource(provider, setup)
            // Selecting the server and signing in as alice stores the connection that every door
            // below reads.
            bundle.setupFlow.selectServer(server.baseUrl)
            bundle.setupFlow.signInWithPassword("alice", "alice-pass")

            // The doors as the program wires them into the wizard.
            val door = MemberDoorClient()
            val switcher = MemberSwitchController(
                prefs,
                setup,
                door = { id, secret -> prefs.connection().let { door.switchTo(it?.serverUrl, it?.accessToken, id, secret) } },
                resetSessions = { bundle.sessionProvider.reset() },
            )
            val doors = WhoIsWatchingDoors(
                load = { prefs.connection().let { door.list(it?.serverUrl, it?.accessToken) } },
                switch = switcher::switchTo,
                add = { name -> prefs.connection().let { door.createProfile(it?.serverUrl, it?.accessToken, name) } },
                signedInAs = { prefs.connection()?.userId },
                nameInput = ProfileNameInput.Field,
            )

            // On a Calrolia server with more than one profile the wizard offers the picker.
            val flow = doors.newFlow()
            // The gathered facts feed FirstOwnerRule exactly as the wizard uses them; the facts
            // are printed if the picker is not offered.
            val facts = gatherJoinFacts(bundle.setupFlow, null, AppPrefsSetupMemory(prefs), flow)
            assertTrue(FirstOwnerRule.decide(facts).offerPicker, facts.toString())
            val people = flow.rows.filterIsInstance<ProfileRow.Person>()
            // The household is expected to hold exactly alice, bob and kid. Comparing them as a
            // set ignores the order the server lists them in.
            assertEquals(setOf("alice", "bob", "kid"), flow.household!!.members.map { it.name }.toSet(), people.toString())
            // Before any pick, the flow's current member is the signed-in user, alice.
            assertEquals(server.userId("alice"), flow.current)

            // bob has a password: a wrong one is refused and nobody is switched.
            val bob = flow.household!!.members.single { it.name == "bob" }
            // Picking bob does not switch yet, because a secret still has to be submitted.
            flow.pick(bob)
            flow.submit("not-bobs")
            assertFalse(flow.switched)
            assertEquals(server.userId("alice")!!, prefs.connection()!!.userId.replace("-", ""))

            // The right one switches: the stored session is bob's, and the catalog serves him.
            flow.submit("bob-pass")
            assertTrue(flow.switched, flow.actionLine)
            assertEquals(server.userId("bob")!!, prefs.connection()!!.userId.replace("-", ""))
            // The picked member's id is also remembered in prefs, separately from the connection.
            assertEquals(bob.id, prefs.rememberedMemberId())
            // Listing libraries through the same bundle shows that the catalog works under bob's
            // session after the switch.
            assertTrue(bundle.catalog.libraries().isNotEmpty())

            // kid has no secret: picking switches straight away.
            flow.refresh()
            flow.pick(flow.household!!.members.single { it.name == "kid" })
            // kid is found among the refreshed members; no submit call comes between the pick and
            // this check.
            assertEquals(server.userId("kid")!!, prefs.connection()!!.userId.replace("-", ""))
        }
    }
}
