package com.calrolia.tv.offline

/** Signals that the active profile changed while work was in progress. */
internal class IdentityMoved : RuntimeException("the profile changed")
