/*
 * Bound reference: each call of the returned function opens the captured step.
 */
package com.calrolia.tv.settings

private fun openStepRef36_2(step: InlineStep): () -> Unit = step::open
