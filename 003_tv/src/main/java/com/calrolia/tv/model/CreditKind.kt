package com.calrolia.tv.model

/**
 * A credit category with its display label; [UNKNOWN] has an empty label.
 */
enum class CreditKind(val label: String) {
    ACTOR("Actor"),
    GUEST("Guest star"),
    DIRECTOR("Director"),
    WRITER("Writer"),
    PRODUCER("Producer"),
    COMPOSER("Composer"),
    ARTIST("Artist"),
    CREW("Crew"),
    UNKNOWN("");
}
