package com.calrolia.tv.members

import com.calrolia.tv.server.ServerDisplayKind
import com.calrolia.tv.server.serverDisplayKind
import com.calrolia.tv.source.BackendKind

/**
 * The pure logic behind the profile picker: which rows the picker shows, when the chip
 * is worth showing, and how a member's name becomes the chip's monogram.
 *
 * Every function here is a pure function of its inputs.
 */
object ProfileMenu {

    /**
     * The rows the picker shows, in order: the household's visible members (the one
     * matching [currentId] marked as current) then, when the household may add a
     * member, a trailing [ProfileRow.Add] affordance.
     *
     * Returns an empty list when there is no household.
     */
    fun rowsOf(household: HouseholdMembers?, currentId: String?): List<ProfileRow> {
        // No household yields no rows at all, not even the Add row.
        if (household == null) return emptyList()
        // A null currentId marks no row as current.
        val people = Members.visible(household.members).map { member ->
            ProfileRow.Person(member, currentId != null && member.id == currentId)
        }
        // When present, the Add row always comes last, after every person.
        return if (household.canAddProfile) people + ProfileRow.Add else people
    }

    /**
     * The chip for [signedInAs], or null when there is no name to show.
     *
     * The predicate on its own; [chipShownFor] is what gates the chip in the top bar on
     * top of it.
     */
    fun chipOf(signedInAs: String?): ProfileChip? {
        // Trimming first means a whitespace-only name gives no chip, and the chip shows the
        // trimmed name: "  Ann " becomes "Ann".
        val name = signedInAs?.trim() ?: return null
        if (name.isEmpty()) return null
        // The monogram is built from the trimmed name, so edge spaces never reach it.
        return ProfileChip(name = name, monogram = Members.monogram(name))
    }

    /**
     * Whether the profile chip belongs in the top bar at all.
     *
     * With no product name it shows only on a [BackendKind.JELLYFIN] backend; otherwise
     * only when the server displays as [ServerDisplayKind.CALROLIA].
     */
    fun chipShownFor(productName: String?, kind: BackendKind): Boolean =
        if (productName.isNullOrBlank()) kind == BackendKind.JELLYFIN
        else serverDisplayKind(productName, kind) == ServerDisplayKind.CALROLIA

    /**
     * [chipOf] gated on [chipShownFor] — null when the chip does not belong in the top
     * bar, so a call site builds its chip argument in a single line.
     */
    fun chipOf(signedInAs: String?, productName: String?, kind: BackendKind): ProfileChip? =
        if (chipShownFor(productName, kind)) chipOf(signedInAs) else null

    /** True when a typed member name is worth sending to the Add Profile call (non-blank). */
    fun isNameWorthSending(name: String): Boolean = name.trim().isNotEmpty()

    /**
     * The name to send to Add Profile: trimmed of the edges, inner spacing preserved.
     */
    fun normaliseName(name: String): String = name.trim()
}
