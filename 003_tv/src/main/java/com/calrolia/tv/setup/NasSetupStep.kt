package com.calrolia.tv.setup

/**
 * Constants are in declaration order, so reordering them changes their ordinals and how they
 * compare.
 */
enum class NasSetupStep {
    Paste, Waiting, Ready, Planning, Confirm, Claiming,
    TailscaleLogin, FunnelEnable, Done, ClaimedElsewhere, AlreadyClaimed,
}
