package com.calrolia.tv.migrate

/**
 * Why a row could not be matched. [UnmatchedRow.reasonText] turns it into the short line shown
 * beside the row.
 */
enum class UnmatchedReason {
    /** The source product never matched this item to anything, so there is nothing to look up. */
    SOURCE_HAS_NO_METADATA,

    /** The item has ids, but it is not on this server. */
    IDS_PRESENT_BUT_ABSENT_FROM_TARGET,

    /** Nothing on the item to match on: no ids and no file name. */
    NOTHING_TO_MATCH_ON,

    /** No reason applies; the row shows no reason line. */
    NOT_APPLICABLE,
}
