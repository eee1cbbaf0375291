package com.calrolia.tv.members

import com.calrolia.tv.settings.HouseholdMember

// The household roster as the member surface uses it: service accounts hidden, the monogram
// derived, and the focused member resolved against the rows.
object Members {

    // The monogram a profile falls back to when its name yields no initials.
    const val MONOGRAM_FALLBACK = "."

    // The members the surface presents, with service accounts removed.
    fun visible(rows: List<HouseholdMemberRow>): List<HouseholdMemberRow> =
        rows.filterNot { isServiceAccount(it.name) }

    /**
     * A null name is never a service account; the match ignores surrounding whitespace and letter
     * case.
     */
    fun isServiceAccount(name: String?): Boolean = name?.trim().equals("Calrolia Remote", ignoreCase = true)

    // The row the spotlight should rest on: the one last focused if it is still visible, otherwise the
    // first. Null only when nothing is visible.
    fun focusedRow(rows: List<HouseholdMemberRow>, rememberedId: String?): HouseholdMemberRow? {
        val visible = visible(rows)
        // A remembered member that is now hidden or missing falls through to the first visible
        // row.
        return visible.firstOrNull { it.id == rememberedId } ?: visible.firstOrNull()
    }

    // Up to two initials from a name, uppercased: "Ada Lovelace" is "AL", "Ada" is "A". Each initial
    // is the first letter or digit of its word. Never empty — a name with nothing in it falls back
    // to a full stop.
    fun monogram(name: String): String {
        // Only space, tab and newline separate words. A word with no letter or digit still uses
        // one of the two places: "Ada - Bob" gives "A", but "- Bob" gives "B".
        val letters = name.trim().split(' ', '\t', '\n')
            .filter { it.isNotBlank() }
            .take(2)
            .mapNotNull { word -> word.firstOrNull { it.isLetterOrDigit() } }
        return if (letters.isEmpty()) MONOGRAM_FALLBACK else letters.joinToString("").uppercase()
    }
}

// Fills in each member's hasPin from the roster rows, matched by id. A member the rows do not know
// gets a null pin; without rows the members are returned unchanged.
fun withPins(members: List<HouseholdMember>, rows: List<HouseholdMemberRow>?): List<HouseholdMember> {
    if (rows == null) return members
    // When rows repeat an id, the last row with it wins.
    val byId = rows.associateBy { it.id }
    return members.map { member -> member.copy(hasPin = byId[member.id]?.hasPin) }
}
