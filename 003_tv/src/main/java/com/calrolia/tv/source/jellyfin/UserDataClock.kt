package com.calrolia.tv.source.jellyfin

import java.time.LocalDateTime

/**
 * The local wall clock, used as the played date in user data.
 */
fun nowForUserData(): LocalDateTime =
    LocalDateTime.now()
