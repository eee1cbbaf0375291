package com.calrolia.tv.setup

/**
 * Which shell this APK is, so the entry screens can name the device a person is looking at.
 *
 * [deviceNoun] is the word the sentences use for that device.
 */
enum class SetupShell(val deviceNoun: String) {
    /**
     * Written as the word appears mid-sentence, so only the acronyms are capitalised.
     */
    TV("TV"),
    PHONE("phone"),
    PC("PC"),
}
