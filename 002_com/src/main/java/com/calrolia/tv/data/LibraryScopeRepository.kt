package com.calrolia.tv.data

/**
 * User name of the scoped remote account.
 */
const val SCOPED_REMOTE_USER_NAME = "Calrolia Remote"
