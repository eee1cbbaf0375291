/*
 * The returned function closes exactly the step passed in here, nothing else.
 */
package com.calrolia.tv.settings

private fun closeStepRef37_4(step: InlineStep): () -> Unit = step::close
