package com.calrolia.tv.data

import com.calrolia.tv.model.MediaCard

/**
 * One page of library items plus the total count the server reports
 * for the whole filter (not just this page).
 */
data class MediaPage(val items: List<MediaCard>, val totalCount: Int)
