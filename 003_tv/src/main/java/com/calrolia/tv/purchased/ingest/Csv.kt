package com.calrolia.tv.purchased.ingest

/**
 * A deliberately small RFC 4180 reader, kept as a single state machine.
 *
 * What this copes with:
 *  - quoted fields, including a comma inside quotes ("Deadpool, the movie");
 *  - a doubled quote inside a quoted field, which RFC 4180 spells `""` and means a literal `"`;
 *  - a newline inside a quoted field, which is legal CSV and would be read as a new row by anything
 *    that scanned line by line;
 *  - a byte-order mark at the start of the text, which would otherwise be glued to the first
 *    header name;
 *  - CRLF, LF and a lone CR, all read as a boundary exactly once;
 *  - trailing blank lines and a file that ends mid-field.
 */
object Csv {

    /** The Unicode byte-order mark. */
    const val BOM = '﻿'

    /**
     * Remove one leading BOM. Only one: a document beginning with two byte-order marks keeps one
     * of them.
     */
    fun stripBom(text: String): String =
        if (text.isNotEmpty() && text[0] == BOM) text.substring(1) else text

    /**
     * Walk [text] one character at a time, handing [onRow] every finished record.
     *
     * The [onRow] callback receives the row's fields and the 1-based number of the line where that
     * row *began*, so a rejected record can name the place in the file it came from.
     *
     * A row whose fields are all blank is never delivered, so a trailing newline does not become a
     * phantom record, while an empty field inside a real row (`,,`) is still kept — blankness is a
     * property of the *row*, not of each field.
     */
    fun forEachRow(text: String, onRow: (fields: List<String>, line: Int) -> Unit) {
        val s = stripBom(text)
        val field = StringBuilder()
        var row = ArrayList<String>()
        var inQuotes = false
        var line = 1
        var rowStart = 1
        var rowOpen = false

        fun endField() {
            row.add(field.toString())
            field.setLength(0)
        }

        fun endRow() {
            endField()
            if (row.any { it.isNotBlank() }) onRow(row, rowStart)
            row = ArrayList()
            rowOpen = false
        }

        var i = 0
        while (i < s.length) {
            val ch = s[i]
            if (!rowOpen) { rowStart = line; rowOpen = true }
            when {
                inQuotes && ch == '"' -> {
                    // `""` inside a quoted field is one literal quote; anything else closes the field.
                    if (i + 1 < s.length && s[i + 1] == '"') { field.append('"'); i++ } else inQuotes = false
                }
                inQuotes -> {
                    if (ch == '\n') line++
                    field.append(ch)
                }
                ch == '"' -> inQuotes = true
                ch == ',' -> endField()
                ch == '\r' -> {
                    // CRLF is one boundary, not two.
                    if (i + 1 < s.length && s[i + 1] == '\n') i++
                    line++
                    endRow()
                }
                ch == '\n' -> { line++; endRow() }
                else -> field.append(ch)
            }
            i++
        }
        // A final record with no trailing newline is still a record; end-of-file is a boundary too.
        // A string that ENDED with one already closed its row and left this empty, so this never
        // fires after a normal terminator — only after a file that stopped mid-line. A quote left
        // open at end-of-input simply ends with the text.
        if (rowOpen || field.isNotEmpty() || row.isNotEmpty()) endRow()
    }
}
