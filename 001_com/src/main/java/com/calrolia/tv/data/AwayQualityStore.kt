/*
 * Links the transport classifier to stored preferences for away quality, remote link memory and
 * server capabilities. seed copies stored values into the classifier and the global
 * ServerCapabilities. keep and choose change in-memory state at once and save to preferences in
 * launched coroutines.
 */
package com.calrolia.tv.data

import java.util.concurrent.CancellationException

import com.calrolia.tv.server.ServerCapabilities
import com.calrolia.tv.settings.SettingsCopy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object AwayQualityStore {

    suspend fun seed(
        classifier: TransportClassifier,
        prefs: AppPrefs,
    ) {
        classifier.awayQuality = prefs.awayQuality()
        classifier.links.restore(prefs.remoteLinkMemory())
        ServerCapabilities.current = prefs.serverCapabilities()
    }

    /**
     * Persists the remote link memory whenever it changes; write failures are ignored.
     */
    fun keep(
        classifier: TransportClassifier,
        prefs: AppPrefs,
        scope: CoroutineScope,
    ) {
        // Assigning this replaces any earlier listener, and each change launches its own save.
        classifier.links.onChanged = { encoded ->
            scope.launch {
                try {
                    prefs.saveRemoteLinkMemory(encoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                }
            }
        }
    }

    fun choose(
        quality: AwayQuality,
        classifier: TransportClassifier,
        prefs: AppPrefs,
        scope: CoroutineScope,
    ) {
        // The quality is set before the save, so the classifier uses it even if storage fails.
        classifier.awayQuality = quality
        scope.launch {
            try {
                prefs.saveAwayQuality(quality)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
            }
        }
    }

    fun measuredLine(classifier: TransportClassifier): String {
        // When there is no latest link, both arguments below are null.
        val latest = classifier.links.latest()
        return SettingsCopy.awayQualityChosen(
            latest?.second?.capBps,
            latest?.first?.let { RemoteLinkMemory.networkWords(it) },
        )
    }
}
