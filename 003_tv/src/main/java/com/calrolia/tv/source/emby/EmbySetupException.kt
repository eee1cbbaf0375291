/*
 * Exception type that carries only a message, as a subtype of IllegalStateException.
 */
package com.calrolia.tv.source.emby

class EmbySetupException(message: String) : IllegalStateException(message)
