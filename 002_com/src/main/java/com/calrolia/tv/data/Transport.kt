/*
 * Declares a plain two-value enum, LAN or REMOTE, with no behavior.
 */
package com.calrolia.tv.data

enum class Transport { LAN, REMOTE }
