/*
 * Lists the action kinds an on-screen keyboard key can have.
 */
package com.calrolia.tv.model

enum class KeyboardKeyKind { Insert, Space, Backspace, Clear }
