package com.calrolia.tv.comics.reader

import com.calrolia.tv.comics.ComicRef
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Process-wide access to the comic reading capability. An opener is installed
 * through [install]; without one every open is refused.
 */
object ComicReaders {
    /**
     * Volatile, so an install on one thread is seen by opens on others.
     */
    @Volatile
    private var source: ComicReaderSource? = null

    // Ref signature → page count learned from successful opens.
    private val counts = MutableStateFlow<Map<String, Int>>(emptyMap())

    val isInstalled: Boolean
        get() = source != null

    /**
     * Passing null uninstalls, and every later open is refused.
     */
    fun install(source: ComicReaderSource?) {
        this.source = source
    }

    suspend fun open(ref: ComicRef): ComicOpenOutcome {
        // Read once, so a concurrent install cannot swap the opener mid-call.
        val installed = source
        val outcome = if (installed == null) {
            ComicOpenOutcome.Refused("Reading is not available on this screen yet.")
        } else {
            // Any failure while opening, other than cancellation, becomes a refusal.
            try {
                installed.open(ref)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                ComicOpenOutcome.Refused("This comic could not be opened.")
            }
        }
        // Only Ready outcomes record a page count. Refusals leave the known counts as they are.
        if (outcome is ComicOpenOutcome.Ready) rememberPageCount(ref, outcome.reading.pageCount)
        return outcome
    }

    /** The page count already known for [ref], or null. */
    fun knownPageCount(ref: ComicRef?): Int? = ref?.let { counts.value[it.signature] }

    private fun rememberPageCount(
        ref: ComicRef,
        pageCount: Int,
    ) {
        // Counts of 0 or less are dropped, so knownPageCount never returns them.
        if (pageCount <= 0) return
        counts.update { it + (ref.signature to pageCount) }
    }

    // Forgets every remembered page count.
    fun clear() {
        counts.value = emptyMap()
    }
}
