package com.calrolia.tv.members

// One key on the on-screen name keyboard: its label, what it does, the character it inserts (if
// any), and how many cells wide it is.
data class NameKey(
    val label: String,
    val kind: NameKeyKind,
    val insert: Char? = null,
    val span: Int = 1,
)
