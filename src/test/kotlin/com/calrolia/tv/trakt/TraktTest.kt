package com.calrolia.tv.trakt

import com.calrolia.stubs.trakt.TraktStandIn
import com.calrolia.tv.openPrefs
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TraktTest {
    private val app = TraktApp("test-client-id", "test-client-secret", "1.0")
    private val transport = OkHttpTraktTransport()

    private fun hosts(standIn: TraktStandIn) = TraktHosts(standIn.url, standIn.url)

    @Test
    fun connectingShowsACodeThatActivatingLinksAndDisconnectRevokes() = runBlocking {
        val standIn = TraktStandIn.start()
        // The controller's background polling runs in this scope, which is cancelled in finally
        // even when an assertion fails.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val prefs = openPrefs(Files.createTempDirectory("calrolia-config").toFile())
            val now = { System.currentTimeMillis() }
            val auth = TraktDeviceAuth(app, transport, hosts(standIn), now)
            val tokens = TraktTokens(AppPrefsTraktCredentialStore(prefs), auth, now)
            val controller = TraktController(app, auth, tokens, transport, hosts(standIn), scope)

            controller.beginConnect()
            val showing = withTimeout(5_000) { controller.connect.first { it is TraktConnect.Showing } } as TraktConnect.Showing
            assertEquals("${standIn.url}/activate", showing.code.verificationUrl)
            assertTrue(standIn.activate(showing.code.userCode))
            // Activation alone is enough here: the controller's own polling reaches Finished with
            // an Approved poll.
            val finished = withTimeout(10_000) { controller.connect.first { it is TraktConnect.Finished } } as TraktConnect.Finished
            assertIs<TraktDevicePoll.Approved>(finished.poll)
            assertEquals(TraktLink.Connected("alice"), controller.link.value)
            assertEquals("alice", prefs.traktCredential()?.userName)

            controller.disconnect()
            // Disconnect completes in the background, so the test waits up to 5 s, in 20 ms steps,
            // for the stored credential to be cleared.
            withTimeout(5_000) { while (prefs.traktCredential() != null) kotlinx.coroutines.delay(20) }
            assertEquals(TraktLink.NotConnected, controller.link.first { it == TraktLink.NotConnected })
            assertTrue(!standIn.linked, "the stand-in's token was revoked")
        } finally {
            scope.cancel()
            standIn.close()
        }
    }

    @Test
    fun pollingWaitsTheIntervalSlowsDownOnTooEarlyPollsAndStopsAtExpiry() = runBlocking {
        var clock = 1_000_000L
        val standIn = TraktStandIn.start(intervalSeconds = 5, codeLifetimeSeconds = 60, nowMs = { clock })
        try {
            val sleeps = mutableListOf<Long>()
            // Each sleep records the requested ms but advances the clock by only a quarter of it.
            val auth = TraktDeviceAuth(app, transport, hosts(standIn), { clock }, sleepMs = { sleeps += it; clock += it / 4 })
            val code = assertNotNull(auth.requestCode())
            assertEquals(5_000, code.intervalMs)
            // Expiry is the request time plus the 60 s lifetime, on the same fake clock.
            assertEquals(clock + 60_000, code.expiresAtMs)
            // Each sleep lets only a quarter of the interval pass, so the polls after the first come too early until the interval has grown.
            val outcome = auth.awaitApproval(code)
            assertEquals(TraktDevicePoll.Expired, outcome)
            // The first five sleeps ask for 55 000 ms in all but move the clock only 13 750 ms, so
            // polls keep arriving early while the waits grow, until the code expires.
            assertEquals(listOf(5_000L, 5_000L, 10_000L, 15_000L, 20_000L), sleeps.take(5))
        } finally {
            standIn.close()
        }
    }

    @Test
    fun tokensRefreshInsideTheMarginAndARevokedRefreshTokenUnlinks() = runBlocking {
        var clock = System.currentTimeMillis()
        val standIn = TraktStandIn.start(tokenLifetimeSeconds = 2 * 3600)
        try {
            val prefs = openPrefs(Files.createTempDirectory("calrolia-config").toFile())
            val auth = TraktDeviceAuth(app, transport, hosts(standIn), { clock })
            val tokens = TraktTokens(AppPrefsTraktCredentialStore(prefs), auth) { clock }
            val code = assertNotNull(auth.requestCode())
            standIn.activate(code.userCode)
            // The code is already activated, so a single poll returns the credential with no
            // waiting.
            val first = assertIs<TraktDevicePoll.Approved>(auth.poll(code)).credential
            tokens.link(first.copy(userName = "alice"))

            // Two hours' life, one hour's margin: still fresh just before the margin.
            clock = first.expiresAtEpochMs - TraktCredential.REFRESH_MARGIN_MS - 1
            assertEquals(first.accessToken, tokens.current()?.accessToken)
            // Now inside the margin: current() refreshes, and the new credential keeps the user
            // name and replaces the stored one.
            clock += 1
            val rotated = assertNotNull(tokens.current())
            assertNotEquals(first.refreshToken, rotated.refreshToken)
            assertEquals("alice", rotated.userName)
            assertEquals(rotated, prefs.traktCredential())

            // The spent refresh token is refused: the link is dropped.
            tokens.link(first)
            assertNull(tokens.current())
            assertNull(prefs.traktCredential())
        } finally {
            standIn.close()
        }
    }

    /** Tokens linked through the device-code flow, the code activated at once. */
    private suspend fun linkedTokens(standIn: TraktStandIn, clock: () -> Long): TraktTokens {
        val prefs = openPrefs(Files.createTempDirectory("calrolia-config").toFile())
        val auth = TraktDeviceAuth(app, transport, hosts(standIn), clock)
        val tokens = TraktTokens(AppPrefsTraktCredentialStore(prefs), auth, clock)
        val code = assertNotNull(auth.requestCode())
        standIn.activate(code.userCode)
        tokens.link(assertIs<TraktDevicePoll.Approved>(auth.poll(code)).credential)
        return tokens
    }

    @Test
    fun startPauseAndStopReachTraktAndA409StartsTheItemsCooldown() = runBlocking {
        var clock = 5_000_000L
        val standIn = TraktStandIn.start(nowMs = { clock })
        try {
            val tokens = linkedTokens(standIn) { clock }
            val results = mutableListOf<TraktWriteResult>()
            // sleepMs adds each requested pause to the clock, so the scrobbler's spacing costs no
            // real time; onResult collects every result.
            val scrobbler = TraktScrobbler(app, transport, tokens, hosts(standIn), { clock }, sleepMs = { clock += it }, onResult = { results += it })
            val episode = TraktScrobbleItem.Episode(mapOf("tvdb" to TraktIdValue.Number(7001)))
            val other = TraktScrobbleItem.Episode(mapOf("tvdb" to TraktIdValue.Number(7002)))

            assertEquals(TraktWriteResult.Sent(TraktWatchOutcome.PAUSED), scrobbler.write(TraktScrobbleRoute.START, episode, 10.0))
            assertEquals(TraktWriteResult.Sent(TraktWatchOutcome.PAUSED), scrobbler.write(TraktScrobbleRoute.PAUSE, episode, 40.0))
            assertEquals(TraktWriteResult.Sent(TraktWatchOutcome.WATCHED), scrobbler.write(TraktScrobbleRoute.STOP, episode, 95.0))
            assertEquals(listOf("start", "pause", "stop"), standIn.scrobbles.map { it.action })
            assertEquals(mapOf("tvdb" to "7001"), standIn.scrobbles.last().ids)
            assertEquals(results.size, 3)

            // Trakt already has it: the window it names becomes the item's cooldown, and the next
            // write for it is not sent, while another item still is.
            val duplicate = assertIs<TraktWriteResult.Duplicate>(scrobbler.write(TraktScrobbleRoute.STOP, episode, 96.0))
            // The clock has moved 1 000 ms since the first stop, only through sleepMs; the
            // duplicate window runs 3 600 000 ms from that stop.
            assertEquals(clock - 1_000 + 3_600_000, duplicate.untilEpochMs, "the stand-in's window, from the watched stop")
            // Inside the cooldown the same Duplicate comes back without a request being made.
            assertEquals(duplicate, scrobbler.write(TraktScrobbleRoute.START, episode, 5.0))
            assertIs<TraktWriteResult.Sent>(scrobbler.write(TraktScrobbleRoute.START, other, 5.0))
            // Four: the first three plus the other item's start. Neither the 409 stop nor the
            // cooled-down start was recorded.
            assertEquals(4, standIn.scrobbles.size)
            // Nothing is sent under 1% unless it is a start.
            assertEquals(TraktWriteResult.NotSent, scrobbler.write(TraktScrobbleRoute.PAUSE, other, 0.5))
        } finally {
            standIn.close()
        }
    }

    @Test
    fun aRateLimitDefersEveryWriteUntilRetryAfter() = runBlocking {
        var clock = 5_000_000L
        val standIn = TraktStandIn.start(nowMs = { clock })
        try {
            val tokens = linkedTokens(standIn) { clock }
            // A scrobbler whose own spacing does not let time pass writes too fast for Trakt.
            val scrobbler = TraktScrobbler(app, transport, tokens, hosts(standIn), { clock }, sleepMs = {})
            val a = TraktScrobbleItem.Episode(mapOf("tvdb" to TraktIdValue.Number(1)))
            val b = TraktScrobbleItem.Movie("Film", 2001, mapOf("imdb" to TraktIdValue.Text("tt0000001")))

            assertIs<TraktWriteResult.Sent>(scrobbler.write(TraktScrobbleRoute.START, a, 10.0))
            assertEquals(TraktWriteResult.Deferred(clock + 1_000), scrobbler.write(TraktScrobbleRoute.START, b, 10.0))
            // A different route for the other item is deferred to the same moment, so the limit
            // covers every write.
            assertEquals(TraktWriteResult.Deferred(clock + 1_000), scrobbler.write(TraktScrobbleRoute.PAUSE, a, 20.0))
            clock += 1_000
            assertIs<TraktWriteResult.Sent>(scrobbler.write(TraktScrobbleRoute.START, b, 10.0))
            assertEquals(listOf("episode", "movie"), standIn.scrobbles.map { it.kind })
        } finally {
            standIn.close()
        }
    }
}
