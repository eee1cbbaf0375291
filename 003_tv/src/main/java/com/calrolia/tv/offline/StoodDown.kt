/*
 * Declares a module-internal unchecked exception whose message is always "stood down".
 */
package com.calrolia.tv.offline

internal class StoodDown : RuntimeException("stood down")
