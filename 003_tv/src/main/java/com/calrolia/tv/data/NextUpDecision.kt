/*
 * The viewer's choice on the next-episode prompt, passed into NextUpChain calls.
 */
package com.calrolia.tv.data

enum class NextUpDecision {
    UNDECIDED,
    ARMED,
    CANCELLED,
}
