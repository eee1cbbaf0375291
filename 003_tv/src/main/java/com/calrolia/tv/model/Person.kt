package com.calrolia.tv.model

/**
 * A cast or crew member attached to an item.
 *
 * [role] is the character line a member may carry; [credit] is the kind of credit.
 */
data class Person(
    val id: String,
    val name: String,
    val role: String?,
    val credit: CreditKind,
    val portraitUrl: String?,
) {
    /** The one line under the name: the role, else the credit label, else nothing. */
    val creditLine: String? = role?.takeIf { it.isNotBlank() } ?: credit.label.takeIf { it.isNotBlank() }
}
