package com.calrolia.tv.setup

/**
 * Fixed status lines shown while joining a server.
 */
object JoinCopy {

    /**
     * Both lines assume sign-in already succeeded; neither describes a failure.
     */
    const val CHECKING = "Signed in. Checking this server..."

    const val WHO_IS_WATCHING = "You're in. Who's watching?"
}
