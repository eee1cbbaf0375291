package com.calrolia.tv.player

/**
 * Caption explaining where fetched subtitles come from.
 */
const val SUBTITLES_CAPTION = "Your server fetches these with its own subtitle account. A free " +
    "account allows a small number each day for the whole house, and the files can carry a line " +
    "of advertising - both are the account's, not Calrolia's."
