package com.calrolia.tv.model

/**
 * The on-screen Browse keypad, as pure values: which key has D-pad focus and
 * what has been typed. Focus is a single flat index into [Keys].
 */
data class BrowseKeyboardState(
    val term: String = "",
    /** Index into [Keys] of the key drawing the focused border. */
    val focus: Int = 0,
) {
    /** With focus on [index], or this state unchanged when [index] is no key or already focused. */
    fun withFocus(index: Int): BrowseKeyboardState =
        if (index in Keys.indices && index != focus) copy(focus = index) else this

    /** The key index focus moves to after a D-pad [move], wrapping around the
     *  edges; up and down land on the key covering the same column. */
    fun target(move: KeyboardMove): Int {
        // Neither the constructor nor copy checks focus, so an out-of-range value is clamped
        // before the table lookups below.
        val index = focus.coerceIn(0, Keys.lastIndex)
        val row = RowOf[index]
        val start = RowStart[row]
        val width = Rows[row].size
        val offset = index - start
        return when (move) {
            // Adding width before the modulo keeps the result non-negative. Offset 0 in a six-key
            // row gives 5, wrapping to that row's end.
            KeyboardMove.Left -> start + (offset - 1 + width) % width
            KeyboardMove.Right -> start + (offset + 1) % width
            // Up and down keep the grid column rather than the offset, because rows hold different
            // numbers of keys. Up from the top row wraps to the control row.
            KeyboardMove.Up -> keyAt((row - 1 + Rows.size) % Rows.size, ColOf[index])
            // Down from "7" (row 5, column 3) lands on DEL, which covers columns 2-3. Down from
            // DEL (column 2) wraps to "C".
            KeyboardMove.Down -> keyAt((row + 1) % Rows.size, ColOf[index])
        }
    }

    /**
     * After pressing the key at [index] (which defaults to the one holding
     * focus), the state carrying whatever it typed. An index that is no key
     * leaves the state unchanged.
     */
    fun press(index: Int = focus): BrowseKeyboardState {
        // Any index outside Keys, including a negative one, returns this same instance.
        val key = Keys.getOrNull(index) ?: return this
        return when (key.kind) {
            // An Insert key without a character types nothing.
            KeyboardKeyKind.Insert -> key.insert?.let { appended(it.toString()) } ?: this
            KeyboardKeyKind.Space -> space()
            KeyboardKeyKind.Backspace -> backspace()
            // Clearing an empty term returns this same instance instead of an equal copy.
            KeyboardKeyKind.Clear -> if (term.isEmpty()) this else copy(term = "")
        }
    }

    /** [ch] typed from a physical keyboard, or this state unchanged for
     *  anything [accepts] rejects. */
    fun type(ch: Char): BrowseKeyboardState = when {
        // A typed space goes through space(), so it follows the keypad SPACE key's rules.
        ch == ' ' -> space()
        // A lowercase letter passes accepts through its uppercase form, but it is appended as
        // typed.
        accepts(ch) -> appended(ch.toString())
        else -> this
    }

    /** With the last character removed, or this state unchanged when empty. */
    fun backspace(): BrowseKeyboardState =
        if (term.isEmpty()) this else copy(term = term.dropLast(1))

    /** With a word gap appended, collapsing a repeat and ignoring a leading space. */
    fun space(): BrowseKeyboardState =
        if (term.isEmpty() || term.endsWith(' ')) this else appended(" ")

    /** With [text] appended, or this state unchanged when that would push the
     *  term past [MAX_TERM_LENGTH]. */
    private fun appended(text: String): BrowseKeyboardState =
        if (term.length + text.length > MAX_TERM_LENGTH) this else copy(term = term + text)

    companion object {
        /** Longest search term the keypad will build. */
        const val MAX_TERM_LENGTH = 64

        /** Columns in the keypad grid. Each key of the bottom row spans two. */
        const val COLUMNS = 6

        /**
         * The keypad in reading order. Letters and digits fill the grid so they
         * run straight across and down; the row of control keys sits beneath,
         * wider.
         */
        val Rows: List<List<KeyboardKey>> = listOf(
            "ABCDEF".letterRow(),
            "GHIJKL".letterRow(),
            "MNOPQR".letterRow(),
            "STUVWX".letterRow(),
            "YZ0123".letterRow(),
            "456789".letterRow(),
            listOf(
                KeyboardKey("SPACE", KeyboardKeyKind.Space, span = 2),
                KeyboardKey("DEL", KeyboardKeyKind.Backspace, span = 2),
                KeyboardKey("CLEAR", KeyboardKeyKind.Clear, span = 2),
            ),
        )

        /** Every key in reading order - what [press] and focus index into. */
        val Keys: List<KeyboardKey> = Rows.flatten()

        val Empty = BrowseKeyboardState()

        /** A state with [term] already typed and focus on the first key. */
        fun of(term: String): BrowseKeyboardState = BrowseKeyboardState(term)

        /**
         * Whether [ch] can be typed: a space, or a character on a keypad key
         * in either case.
         */
        fun accepts(ch: Char): Boolean =
            ch == ' ' || Keys.any { it.insert == ch || it.insert == ch.uppercaseChar() }

        /** Flat index of the first key in each row. */
        private val RowStart: IntArray = IntArray(Rows.size).also { starts ->
            Rows.forEachIndexed { row, _ ->
                starts[row] = if (row == 0) 0 else starts[row - 1] + Rows[row - 1].size
            }
        }

        /** The row each key belongs to. */
        private val RowOf: IntArray = IntArray(Keys.size).also { out ->
            Rows.forEachIndexed { row, rowKeys ->
                rowKeys.indices.forEach { out[RowStart[row] + it] = row }
            }
        }

        /** The grid column each key starts on. */
        private val ColOf: IntArray = IntArray(Keys.size).also { out ->
            Rows.forEachIndexed { row, rowKeys ->
                var column = 0
                rowKeys.forEachIndexed { index, key ->
                    out[RowStart[row] + index] = column
                    // Columns advance by span, so the control row's keys start at columns 0, 2 and
                    // 4.
                    column += key.span
                }
            }
        }

        /** The key in [row] that falls under [column], for a move to a row whose
         *  keys do not line up with the current one's. */
        private fun keyAt(row: Int, column: Int): Int {
            var col = 0
            Rows[row].forEachIndexed { index, key ->
                if (column < col + key.span) return RowStart[row] + index
                col += key.span
            }
            // A column beyond the row's total span lands on the row's last key.
            return RowStart[row] + Rows[row].lastIndex
        }

        // Each character becomes both the key's label and the character it inserts.
        private fun String.letterRow(): List<KeyboardKey> =
            map { KeyboardKey(it.toString(), KeyboardKeyKind.Insert, insert = it) }
    }
}
