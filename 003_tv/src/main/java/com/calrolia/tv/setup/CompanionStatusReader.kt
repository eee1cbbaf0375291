package com.calrolia.tv.setup

/**
 * Reads the companion's status at [url], passing the claim token this device holds.
 */
class CompanionStatusReader(
		private val lan: CompanionLan,
		private val url: String,
		private val state: NasSetupState,
	) {
		/**
		 * claimToken is read on every call, so a token set later is sent.
		 */
		suspend operator fun invoke(): CompanionStatus? =
			lan.status(url, state.claimToken)
	}
