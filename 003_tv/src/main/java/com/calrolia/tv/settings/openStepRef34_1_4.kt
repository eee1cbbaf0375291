/*
 * Captures the given step now, so invoking the result opens that step.
 */
package com.calrolia.tv.settings

private fun openStepRef34_1_4(step: InlineStep): () -> Unit = step::open
