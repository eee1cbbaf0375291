package com.calrolia.tv.library

/**
 * The shared actions of the **Play blade**. This names only the intents, so the
 * plan and dispatch stay pure.
 */
enum class PlayAct {
    /** Open the now-playing item. */
    NowPlaying,

    /** Play the folder in order. */
    PlayFolder,

    /** Shuffle the folder. */
    ShuffleFolder,

    /** Play the folder and every subfolder under it. */
    IncludeSubfolders,

    /** [PlayFolder], starting at the focused member. */
    PlayFromHere,

    /** [ShuffleFolder], starting at the focused member. */
    ShuffleFromHere,
}
