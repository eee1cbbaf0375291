/*
 * Invoking an instance calls connect() with no arguments on the held ClaimFlow, then returns Unit.
 */
package com.calrolia.tv.setup

import com.calrolia.tv.claim.ClaimFlow

internal class ClaimConnectDefault(private val flow: ClaimFlow) {
    suspend operator fun invoke() = Unit.also { flow.connect() }
}
