package com.calrolia.tv.data

/** The probe edge, replaceable so the decision is testable. */
interface LinkProber {
    /** Null when no reading was obtained. */
    suspend fun probe(url: String, headers: Map<String, String>): LinkReading?
}
