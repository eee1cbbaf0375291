package com.calrolia.tv.setup

/**
 * The screens of anywhere setup, as [anywhereStep] works them out. Constants are in the order the
 * flow walks them.
 */
enum class AnywhereStep {
    Offer, Handoff, Paste, Waiting, Login, FunnelEnable, Done,
}
