package com.calrolia.tv.setup

/** The wizard's steps, in order. */
enum class WizardStep { Welcome, FindServer, SignIn, Libraries, AwayFromHome, Done;

    companion object {
        /** How many of [steps] carry a step number: Welcome and Done are shown without one. */
        fun total(steps: List<WizardStep>): Int = steps.count { it != Welcome && it != Done }
    }
}
