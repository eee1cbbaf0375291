/*
 * Wraps step's close as a function, bound to this step instance.
 */
package com.calrolia.tv.settings

private fun closeStepRef36_4(step: InlineStep): () -> Unit = step::close
