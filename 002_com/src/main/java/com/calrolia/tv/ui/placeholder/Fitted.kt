/*
 * Holds a list of text lines together with the float `fsVb`.
 */
package com.calrolia.tv.ui.placeholder

internal class Fitted(val lines: List<String>, val fsVb: Float)
