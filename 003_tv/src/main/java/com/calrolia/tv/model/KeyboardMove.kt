/*
 * Names the four directional moves on the on-screen keyboard.
 */
package com.calrolia.tv.model

enum class KeyboardMove { Left, Right, Up, Down }
