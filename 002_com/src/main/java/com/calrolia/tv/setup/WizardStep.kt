package com.calrolia.tv.setup

/** The wizard's steps, in order. */
enum class WizardStep { Welcome, FindServer, SignIn, Libraries, AwayFromHome, Done }
