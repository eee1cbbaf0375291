/*
 * The kinds of action a key on the on-screen name keyboard performs.
 */
package com.calrolia.tv.members

enum class NameKeyKind { Insert, Space, Backspace, Clear }
