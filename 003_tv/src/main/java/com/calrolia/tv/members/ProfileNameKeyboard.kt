package com.calrolia.tv.members

/**
 * The on-screen D-pad letter grid the Add Profile dialog types a name with.
 *
 * The grid offers digits as well as letters. Exposed as a pure state machine.
 */
data class ProfileNameKeyboard(
    val name: String = "",
    /** Flat index into [Keys] of the focused key. */
    val focus: Int = 0,
) {
    /** Focuses raw grid cell [index]; out-of-range is a no-op (clamp, never crash). */
    fun withFocus(index: Int): ProfileNameKeyboard =
        if (index in 0 until Keys.size && index != focus) copy(focus = index) else this

    /**
     * Where a D-pad arrow moves from the focused key.
     *
     * Horizontal steps within the row and wraps. Vertical keeps the focused *column*,
     * landing on the key of the target row that covers it.
     */
    fun target(move: NameKeyMove): Int {
        // The constructor does not check focus. Clamping keeps the table lookups in range, so a
        // focus of -3 acts as 0.
        val at = focus.coerceIn(0, Keys.lastIndex)
        val row = RowOf[at]
        val col = ColOf[at]
        val start = RowStart[row]
        val len = Rows[row].size
        val within = at - start
        return when (move) {
            // Adding len keeps the remainder non-negative, since % keeps the sign. Left from A
            // gives (0 - 1 + 6) % 6 = 5, which is F.
            NameKeyMove.Left -> start + (within - 1 + len) % len
            NameKeyMove.Right -> start + (within + 1) % len
            // Up from the top row wraps to the control row: (0 - 1 + 7) % 7 = 6.
            NameKeyMove.Up -> keyAt((row - 1 + Rows.size) % Rows.size, col)
            // Down from D (column 3) lands on DEL, which spans columns 2–3. Up from DEL uses
            // column 2 and lands on 6.
            NameKeyMove.Down -> keyAt((row + 1) % Rows.size, col)
        }
    }

    /** Presses the key at raw flat index [index] — an insert, space, backspace or clear. */
    fun press(index: Int = focus): ProfileNameKeyboard {
        val key = Keys.getOrNull(index) ?: return this
        return when (key.kind) {
            // Grid presses are cased by their position in the name. An Insert key with no
            // character does nothing.
            NameKeyKind.Insert -> appended(cased(key.insert ?: return this))
            NameKeyKind.Space -> space()
            NameKeyKind.Backspace -> backspace()
            NameKeyKind.Clear ->
                if (name.isEmpty()) this else copy(name = "")
        }
    }

    /**
     * Types a physical-keyboard character. Accepts what the grid can type — a letter, a
     * digit, or a space — and is silently ignored otherwise, so a stray key cannot
     * corrupt the name being built.
     */
    fun type(ch: Char): ProfileNameKeyboard = when {
        // This is checked before accepts, which also passes a space, so the rule against leading
        // and double spaces still applies.
        ch == ' ' -> space()
        // Physical keys keep their typed case; only grid presses go through cased.
        accepts(ch) -> appended(ch.toString())
        else -> this
    }

    /** Removes the last character; a no-op on the empty name. */
    fun backspace(): ProfileNameKeyboard =
        if (name.isEmpty()) this else copy(name = name.dropLast(1))

    /**
     * Appends a space, capping the name at [MAX_NAME_LENGTH]. A no-op with nothing typed
     * or straight after another space.
     */
    fun space(): ProfileNameKeyboard =
        if (name.isEmpty() || name.endsWith(' ')) this else appended(" ")

    /**
     * The first letter of a member's name reads capitalised — and so does the letter
     * that starts a second word. Mid-word presses stay lowercase.
     */
    private fun cased(ch: Char): String =
        if (name.isEmpty() || name.endsWith(' ')) ch.uppercaseChar().toString()
        else ch.lowercaseChar().toString()

    /**
     * An append that would pass the cap is dropped whole, never truncated.
     */
    private fun appended(s: String): ProfileNameKeyboard =
        if (name.length + s.length > MAX_NAME_LENGTH) this
        else copy(name = name + s)

    /**
     * Companion properties initialise in declaration order, so RowStart must stay above ColOf and
     * RowOf, which read it.
     */
    companion object {
        /** Display columns in every row; the wide keys each span two of them. */
        const val COLUMNS = 6
        const val MAX_NAME_LENGTH = 32

        private fun letterRow(chars: String): List<NameKey> =
            chars.map { NameKey(it.toString(), NameKeyKind.Insert, it) }

        /**
         * The grid. The first six rows are six characters each (A–Z then 0–9). The last
         * row carries the three wide control keys, which together fill the row.
         */
        val Rows: List<List<NameKey>> = listOf(
            letterRow("ABCDEF"),
            letterRow("GHIJKL"),
            letterRow("MNOPQR"),
            letterRow("STUVWX"),
            letterRow("YZ0123"),
            letterRow("456789"),
            listOf(
                NameKey("SPACE", NameKeyKind.Space, span = 2),
                NameKey("DEL", NameKeyKind.Backspace, span = 2),
                NameKey("CLEAR", NameKeyKind.Clear, span = 2),
            ),
        )

        /** [Rows] flattened to cell (row, column) order — the keys the grid focuses. */
        val Keys: List<NameKey> = Rows.flatten()

        val Empty: ProfileNameKeyboard = ProfileNameKeyboard()

        /** Flat index of each row's first key, so cells resolve to keys in O(1). */
        private val RowStart: IntArray = IntArray(Rows.size).also { table ->
            var n = 0
            // Each row start is the sum of the earlier row sizes: 0, 6, 12, 18, 24, 30, 36.
            Rows.forEachIndexed { i, row ->
                table[i] = n; n += row.size
            }
        }

        /** Display column each flat index sits in. */
        private val ColOf: IntArray = IntArray(Keys.size).also { table ->
            Rows.forEachIndexed { r, row ->
                var col = 0
                // A wide key advances the column by its span, so the control row's keys sit in
                // columns 0, 2 and 4.
                row.forEachIndexed { i, key ->
                    table[RowStart[r] + i] = col; col += key.span
                }
            }
        }

        /** Row each flat index sits in. */
        private val RowOf: IntArray = IntArray(Keys.size).also { table ->
            Rows.forEachIndexed { r, row ->
                row.indices.forEach { i -> table[RowStart[r] + i] = r }
            }
        }

        /** True for a character the grid can type (a letter, a digit, or a space). */
        fun accepts(ch: Char): Boolean =
            ch == ' ' || Keys.any { it.insert == ch.uppercaseChar() }

        /**
         * The flat index of the key standing in [toRow] under display column [col]. Wide
         * keys absorb the columns they span; a column past the row's end falls back to
         * the row's last key.
         */
        private fun keyAt(toRow: Int, col: Int): Int {
            var seen = 0
            Rows[toRow].forEachIndexed { i, key ->
                if (col < seen + key.span) return RowStart[toRow] + i
                seen += key.span
            }
            return RowStart[toRow] + Rows[toRow].lastIndex
        }
    }
}
