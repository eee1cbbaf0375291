package com.calrolia.tv.ui.placeholder

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import kotlin.math.floor
import kotlin.math.max

/**
 * Fits a title into [maxW]: on one line if possible, else split into two
 * balanced lines, and as a last resort trimmed with an ellipsis.
 */
internal class TitleFitter(
    private val measurer: TextMeasurer,
    private val styleFor: (fsVb: Float) -> TextStyle,
    private val maxW: Float,   // largest allowed text width
) {
    private fun widthAt(text: String, fsVb: Float): Float =
        measurer.measure(AnnotatedString(text), styleFor(fsVb)).size.width.toFloat()

    /** Largest size in [floor..base] whose measured width fits maxW (0.25 steps). */
    private fun largestFitting(width: (Float) -> Float, base: Float, floor: Float): Float? {
        val w0 = width(base)
        if (w0 <= maxW) return base
        // Assumes width grows linearly with size: base 20, w0 400 and maxW 300 give 15.0. It is
        // capped at base − 0.25 because base already failed.
        val start = (floor((base * maxW / w0) / 0.25f) * 0.25f).let { if (it > base - 0.25f) base - 0.25f else it }
        var fs = start
        while (fs >= floor) { if (width(fs) <= maxW) return fs; fs -= 0.25f }
        return null
    }

    private fun trimTo(text: String, fsVb: Float): String {
        if (widthAt(text, fsVb) <= maxW) return text
        var t = text
        // Always keeps at least two characters, even if the text with the ellipsis is still wider
        // than maxW.
        while (t.length > 2 && widthAt("$t…", fsVb) > maxW) t = t.dropLast(1)
        return TRAILING_JUNK.replace(t, "") + "…"
    }

    fun fit(text: String, o: FitOptions): Fitted {
        // With no positive width nothing can fit, so the text is returned unmeasured instead of
        // being trimmed down.
        if (maxW <= 0f) return Fitted(listOf(text), o.oneMin)
        largestFitting({ widthAt(text, it) }, o.base, o.oneMin)?.let { return Fitted(listOf(text), it) }

        // Splits on single spaces only, so consecutive spaces give empty words.
        val words = text.split(' ')
        if (words.size > 1) {
            // two-line split whose wider line is narrowest, measured at a reference size
            var bestI = 1; var bestM = Float.MAX_VALUE
            for (i in 1 until words.size) {
                val m = maxOf(widthAt(join(words, 0, i), 10f), widthAt(join(words, i, words.size), 10f))
                // Strict < keeps the earliest split on ties.
                if (m < bestM) { bestM = m; bestI = i }
            }
            val l1 = join(words, 0, bestI); val l2 = join(words, bestI, words.size)
            // largest size between wrapBase and wrapMin at which both lines fit
            largestFitting({ max(widthAt(l1, it), widthAt(l2, it)) }, o.wrapBase, o.wrapMin)?.let {
                return Fitted(listOf(l1, l2), it)
            }
            // still too wide: move words to the second line until the first fits, then trim both
            var i = words.size - 1
            // Stops at 1, so the first line keeps at least one word.
            while (i > 1 && widthAt(join(words, 0, i), o.wrapMin) > maxW) i--
            return Fitted(
                listOf(trimTo(join(words, 0, i), o.wrapMin), trimTo(join(words, i, words.size), o.wrapMin)),
                o.wrapMin,
            )
        }
        return Fitted(listOf(trimTo(text, o.oneMin)), o.oneMin)
    }
}
