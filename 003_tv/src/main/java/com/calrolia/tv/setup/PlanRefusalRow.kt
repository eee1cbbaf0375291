package com.calrolia.tv.setup

/** One folder the planner set aside, and why. */
data class PlanRefusalRow(val folder: SetupFolder, val why: String)
