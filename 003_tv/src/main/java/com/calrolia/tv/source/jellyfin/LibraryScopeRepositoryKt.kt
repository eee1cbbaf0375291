/*
 * Declares the fixed user name for the scoped remote account.
 */
package com.calrolia.tv.source.jellyfin

const val SCOPED_REMOTE_USER_NAME = "Calrolia Remote"
