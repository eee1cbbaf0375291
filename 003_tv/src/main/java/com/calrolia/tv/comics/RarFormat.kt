/*
 * Lists two RAR variants plus a value for anything that is neither.
 */
package com.calrolia.tv.comics

enum class RarFormat { RAR4, RAR5, NOT_RAR }
