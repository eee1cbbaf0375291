package com.calrolia.tv.setup

/** One destination's answer to the tally ask. */
sealed interface TallyAnswer {

  /** The server counted. */
  data class Ok(val tally: SetupFolderTally) : TallyAnswer

  /** The server read the ask and refused it, with its status and its words. */
  data class Refused(val status: Int, val why: String) : TallyAnswer

  /** Never reached the server. */
  data class Unreachable(val why: String) : TallyAnswer
}
