package com.calrolia.tv.members

/**
 * Which control of the Add Profile dialog has D-pad focus: the on-screen [Grid] or the
 * text [Field].
 */
enum class ProfileNameInput {
    /**
     * Declaration order fixes the ordinals: Grid is 0, Field is 1.
     */
    Grid,
    Field,
}
