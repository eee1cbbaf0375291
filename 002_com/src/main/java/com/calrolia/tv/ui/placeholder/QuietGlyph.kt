package com.calrolia.tv.ui.placeholder

/** The single doodle glyph drawn on a quiet cover. */
enum class QuietGlyph { FILM, TICKET, NOTE, DUMBBELL }
