/*
 * Bundles everything claim needs into a no-argument callable, so the claim button can hold one
 * object and run claim with these stored values whenever it is invoked.
 */
package com.calrolia.tv.setup

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the claim with everything the claim button hands it.
 */
class ClaimAction(
	private val companionUrl: String,
	private val scope: CoroutineScope,
	private val state: NasSetupState,
	private val lan: CompanionLan,
	private val jellyfinAddress: String,
	private val claimCode: suspend () -> String,
	private val adminPasswordState: MutableState<String>,
) : () -> Unit {
	override fun invoke() {
		// claimCode and adminPasswordState are passed as the function and the state holder
		// themselves, so nothing is read from them here.
		claim(companionUrl, scope, state, lan, jellyfinAddress, claimCode, adminPasswordState)
	}
}
