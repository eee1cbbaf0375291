package com.calrolia.tv.setup

/**
 * The words the screen for a typed server address shows.
 */
object TypedAddressCopy {
    const val TITLE = "Name your server"

    /**
     * The way out of a question Calrolia cannot answer.
     */
    const val PICK_INSTEAD = "Pick your server software from a list instead"
    const val CHECKING = "Asking that address what it is..."
    /**
     * TypedAddress gives this when no probe came back.
     */
    const val NO_ANSWER =
        "Nothing answered on that address, so Calrolia could not tell what software your server runs. " +
            "Pick the one you have."
    /**
     * Given when a product name matched nothing known.
     */
    const val UNKNOWN_PRODUCT =
        "Something answered on that address, but Calrolia does not recognise what it called itself. " +
            "Pick the one you have."
    /**
     * Given when an answer had no product name and Emby was not chosen.
     */
    const val NO_PRODUCT =
        "Something answered on that address without saying what it is, so Calrolia will not guess. " +
            "Pick the one you have."
}
