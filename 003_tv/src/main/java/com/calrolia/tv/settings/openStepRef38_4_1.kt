/*
 * Captures the given step now, so invoking the result opens that step.
 */
package com.calrolia.tv.settings

private fun openStepRef38_4_1(step: InlineStep): () -> Unit = step::open
