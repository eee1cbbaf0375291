package com.calrolia.tv.members

/** The screen's three stages. */
internal enum class ProfileStage { LIST, SECRET, ADD }
