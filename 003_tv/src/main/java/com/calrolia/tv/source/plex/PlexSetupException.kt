/*
 * Setup failure error; any handler catching IllegalStateException also catches it.
 */
package com.calrolia.tv.source.plex

class PlexSetupException(message: String) : IllegalStateException(message)
