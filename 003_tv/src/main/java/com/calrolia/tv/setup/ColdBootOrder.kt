package com.calrolia.tv.setup

/**
 * The ordering the cold-boot contract requires, checked against a journal of acts.
 */
object ColdBootOrder {
    /**
     * The expected sequence of acts up to and including the tally.
     */
    val EXPECTED_THROUGH_TALLY =
        listOf(
            ColdBootAct.PROBE,
            ColdBootAct.SET_NAME,
            ColdBootAct.OPEN_FIRST_USER,
            ColdBootAct.CREATE_FIRST_USER,
            ColdBootAct.COMPLETE,
            ColdBootAct.AUTHENTICATE,
            ColdBootAct.TALLY,
        )

    /** The setup window is shut before the first library is created. */
    fun completeBeforeAnyCreate(journal: List<ColdBootAct>): Boolean {
        val completedAt = journal.indexOf(ColdBootAct.COMPLETE)
        val firstCreateAt = journal.indexOf(ColdBootAct.CREATE_LIBRARY)
        // With no library created, this passes once COMPLETE happened or on an empty journal;
        // [PROBE] alone fails.
        if (firstCreateAt < 0) return completedAt >= 0 || journal.isEmpty()
        // A missing COMPLETE is -1, which fails the range check.
        return completedAt in 0 until firstCreateAt
    }

    /** The first-user door is opened before the first user is posted. */
    fun getOpensPost(journal: List<ColdBootAct>): Boolean {
        val openAt = journal.indexOf(ColdBootAct.OPEN_FIRST_USER)
        val createAt = journal.indexOf(ColdBootAct.CREATE_FIRST_USER)
        // Unlike completeBeforeAnyCreate, a journal with nothing posted always passes here.
        if (createAt < 0) return true
        return openAt in 0 until createAt
    }

    /** You cannot read the tally without having signed in. */
    fun authenticateBeforeTally(journal: List<ColdBootAct>): Boolean {
        val authAt = journal.indexOf(ColdBootAct.AUTHENTICATE)
        val talliedAt = journal.indexOf(ColdBootAct.TALLY)
        if (talliedAt < 0) return true
        // Only first occurrences count: [TALLY, AUTHENTICATE] fails even if a later TALLY follows.
        return authAt in 0 until talliedAt
    }

    /** Human-readable descriptions of every ordering rule the journal breaks. */
    fun violations(journal: List<ColdBootAct>): List<String> =
        buildList {
            // Every rule is checked, so one journal can yield several messages; empty means none
            // broke.
            if (!completeBeforeAnyCreate(journal)) {
                add("a library was created before the setup window was shut")
            }
            if (!getOpensPost(journal)) {
                add("the first-user door was posted to before it was opened")
            }
            if (!authenticateBeforeTally(journal)) {
                add("the tally was read before anybody had signed in")
            }
        }
}
