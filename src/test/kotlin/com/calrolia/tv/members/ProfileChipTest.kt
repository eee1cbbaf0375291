package com.calrolia.tv.members

import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.tv.MediaSource
import com.calrolia.tv.Profiles
import com.calrolia.tv.householdDoors
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.openPrefs
import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import com.calrolia.tv.source.jellyfin.LibraryScopeRepository
import com.calrolia.tv.source.jellyfin.SetupController
import com.calrolia.tv.source.jellyfin.calroliaJellyfin
import com.calrolia.tv.source.jellyfin.jellyfinMediaSource
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Home's profile chip: it names who is on, its picker asks a member's secret, and a switch shows that member's own library. */
class ProfileChipTest {
    @Test
    fun switchingFromTheChipShowsTheOtherMembersWatchedState() {
        aliceOnACalroliaServer { server, prefs, source ->
            val catalog = source.bundle.catalog
            val films = catalog.libraries().first { it.name.contains("Film", ignoreCase = true) || it.name.contains("Movie", ignoreCase = true) }
            val film = catalog.items(films.id).items.first()
            catalog.markWatched(film.id)
            assertTrue(catalog.items(films.id).items.first { it.id == film.id }.played)

            val profiles = Profiles(householdDoors(prefs, source))
            profiles.flow.refresh()
            assertEquals("alice", profiles.chip?.name)

            // bob has a password: the picker asks for it, a wrong one is refused and nobody is switched.
            profiles.open()
            val flow = profiles.flow
            flow.pick(flow.household!!.members.single { it.name == "bob" })
            assertEquals(ProfileStage.SECRET, flow.stage)
            flow.submit("wrong")
            assertFalse(flow.switched)
            assertEquals("That was not right. Try again.", flow.actionLine)
            flow.submit("bob-pass")
            assertTrue(flow.switched)

            // Closing after the switch reloads Home (a new generation) and the chip names bob;
            // alice's watched mark is hers, so bob sees the film unwatched.
            profiles.close()
            assertEquals(1, profiles.generation)
            assertFalse(profiles.isOpen)
            profiles.flow.refresh()
            assertEquals("bob", profiles.chip?.name)
            assertFalse(catalog.items(films.id).items.first { it.id == film.id }.played)
        }
    }
}

/** Runs [body] with alice signed in, as the program wires her, on a Calrolia stand-in over sample media. */
internal fun aliceOnACalroliaServer(body: suspend (JellyfinStandIn, AppPrefs, MediaSource) -> Unit) = runBlocking {
    val media = Files.createTempDirectory("calrolia-media").toFile().also { makeSampleMedia(it) }
    JellyfinStandIn.start(media, productName = "CalroliaServer").use { server ->
        val prefs = openPrefs(Files.createTempDirectory("calrolia-config").toFile())
        val jellyfin = calroliaJellyfin(prefs)
        val classifier = TransportClassifier()
        val provider = JellyfinClientProvider(jellyfin, prefs, classifier, isEntitled = { false })
        val setup = SetupController(jellyfin, prefs, LibraryScopeRepository(provider))
        val bundle = jellyfinMediaSource(provider, setup)
        bundle.setupFlow.selectServer(server.baseUrl)
        bundle.setupFlow.signInWithPassword("alice", "alice-pass")
        body(server, prefs, MediaSource(bundle, setup, provider, classifier))
    }
}
