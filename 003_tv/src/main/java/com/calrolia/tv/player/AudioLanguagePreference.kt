package com.calrolia.tv.player

/** Which language a film should start in. */
object AudioLanguagePreference {

    const val ROW = "Preferred audio language"
    const val HINT = "A film starts in this language when it has a track in it. " +
        "You can switch to another track while it plays."

    /**
     * Offered values. `null` is a real first choice: not naming a language at all means "the
     * language this device uses".
     */
    val CHOICES: List<String?> = listOf(null, "eng", "spa", "fre", "ger", "ita", "por", "dut", "pol", "rus", "jpn", "kor", "chi")

    fun label(stored: String?, deviceLanguage: String?): String = when (stored) {
        null -> {
            val device = AudioLanguages.name(deviceLanguage)
            if (device != null) "Same as this device ($device)" else "Same as this device"
        }
        else -> AudioLanguages.name(stored) ?: stored
    }

    fun next(stored: String?): String? {
        // Never -1, because null is in CHOICES: an unlisted code sanitizes to null and so steps to
        // "eng", like the device setting.
        val at = CHOICES.indexOfFirst { it == sanitize(stored) }
        // Wraps at the end: "chi" (index 12) gives 13 % 13 = 0, back to null.
        return CHOICES[(at + 1) % CHOICES.size]
    }

    /**
     * Case-insensitive, returning the listed spelling: "ENG" gives "eng", an unlisted code gives
     * null.
     */
    fun sanitize(stored: String?): String? =
        if (stored == null) null else CHOICES.firstOrNull { it != null && it.equals(stored, ignoreCase = true) }

    /** What to hand the player: a named pick wins, an untouched setting asks for the device's language. */
    fun effective(stored: String?, deviceLanguage: String?): String? =
        sanitize(stored) ?: deviceLanguage
}
