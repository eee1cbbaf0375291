/*
 * Six possible endings of a member action, from DONE to UNREACHABLE.
 */
package com.calrolia.tv.settings

enum class MemberActionOutcome { DONE, NOT_PERMITTED, EMPTY_PASSWORD, NAME_NEEDED, REFUSED, UNREACHABLE }
