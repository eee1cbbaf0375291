package com.calrolia.tv.setup

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.calrolia.tv.source.DiscoveredServer

/**
 * What "look for one" has turned up so far, held together as one thing.
 * Starts empty: nothing is claimed before a look has actually been made.
 */
class AutoDetectState {
    var answered by mutableStateOf(false)
    /**
     * An empty list is not the same as null: a look was made and turned up nothing.
     */
    var found by mutableStateOf<List<DiscoveredServer>?>(null)   // null until a look has been made
    var looking by mutableStateOf(false)
    var ran by mutableStateOf(false)
    var productName by mutableStateOf<String?>(null)
    var typedAddress by mutableStateOf<String?>(null)
    var askWhy by mutableStateOf<String?>(null)
    var chooserRequested by mutableStateOf(false)
}
