package com.calrolia.tv.model

import com.calrolia.tv.purchased.PurchasedLibrary

/**
 * As a data class, equality compares every field, so two libraries with one id but different names
 * are unequal.
 */
data class Library(
    val id: String,
    val name: String,
    val collectionType: String?,
    /** Set when this is a purchased library. */
    val purchased: PurchasedLibrary? = null,
)
