/*
 * Bound reference: each call of the returned function closes the captured step.
 */
package com.calrolia.tv.settings

private fun closeStepRef38_4_5(step: InlineStep): () -> Unit = step::close
