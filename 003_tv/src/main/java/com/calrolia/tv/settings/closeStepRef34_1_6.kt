/*
 * Bound reference: each call of the returned function closes the captured step.
 */
package com.calrolia.tv.settings

private fun closeStepRef34_1_6(step: InlineStep): () -> Unit = step::close
