package com.calrolia.tv.photos

/** How slideshow playback walks the wall's reels; the order is computed once into a SlideshowPlan. */
enum class SlideshowOrder {
    /** Wall order — reels played sequentially in their on-screen layout order (index 0, 1, 2, …,
     * wrapping at the end), regardless of which position slideshow was entered from. */
    WallOrder,

    /** Shuffled — a seeded random order with the starting reel placed first. */
    Shuffled,

    /**
     * The semicolon ends the entries and is required before the members below.
     */
    ;

    /**
     * Exhaustive when: a new order won't compile until it has a label.
     */
    val label: String
        get() = when (this) {
            WallOrder -> "Wall order"
            Shuffled -> "Shuffled"
        }
}
