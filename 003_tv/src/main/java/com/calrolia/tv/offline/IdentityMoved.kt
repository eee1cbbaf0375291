package com.calrolia.tv.offline

/** Signals that the active profile changed while work was in progress. */
private class IdentityMoved : RuntimeException("the profile changed")
