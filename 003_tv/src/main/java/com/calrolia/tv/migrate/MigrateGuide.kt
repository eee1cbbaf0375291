package com.calrolia.tv.migrate

/**
 * The words around the guide on the migrate entry screen.
 */
object MigrateGuide {

    /** Title of the row that leads to this screen. */
    const val ROW_TITLE: String = "Jellyfin"

    /** Line under the row title. */
    const val ROW_DETAIL: String = "Read how to move your whole household"

    /** What moving from Jellyfin takes across. */
    const val WHAT_MOVES: String =
        "Moving from Jellyfin moves the whole household at once - the people who watch, " +
        "what each of them is allowed to see, and everything everybody has already watched."

    /** Why that needs the guide rather than this screen. */
    const val WHY_A_GUIDE: String =
        "That is more than a watch history, so it is done step by step with the guide " +
        "rather than from this screen."

    /** The guide's name as it reads inside a sentence. */
    const val NAME: String = "the Moving from Jellyfin guide"

    /** Where the guide lives, if known. */
    var LINK: String? = null
        /**
         * Only code inside this object can set the link. whereToFindIt reads it when called, so a
         * link set later is used from then on. A blank link is handled the same as no link.
         */
        private set

    /** Where to find the guide, or whom to ask for it when there is no link. */
    fun whereToFindIt(link: String? = LINK): String =
        if (link.isNullOrBlank())
            "Ask us for $NAME at help@streaming.example" +
                " and we will send it to you."
        else
            "You will find $NAME at $link."

    /** Label for going back to choosing a server. */
    const val BACK_TO_CHOOSER: String = "Choose another server"
}
