/*
 * The returned function opens exactly the step passed in here, nothing else.
 */
package com.calrolia.tv.settings

private fun openStepRef37_8(step: InlineStep): () -> Unit = step::open
