package com.calrolia.tv.model

/** One key on the on-screen keyboard. [insert] is the character the key types, if any. */
data class KeyboardKey(
    val label: String,
    val kind: KeyboardKeyKind,
    val insert: Char? = null,
    /** How many grid columns this key spans. */
    val span: Int = 1,
)
