package com.calrolia.tv.data

import io.sentry.Breadcrumb
import io.sentry.SentryEvent
import io.sentry.SentryOptions
import io.sentry.protocol.Message

/**
 * Scrub likely secrets out of every event/breadcrumb before it leaves the device.
 *
 * This chains in front of whatever `beforeSend`/`beforeBreadcrumb` was already set, so an
 * event or breadcrumb dropped by that callback stays dropped.
 */
fun installSecretRedaction(options: SentryOptions) {
    // Both existing callbacks are read before being replaced, so the new lambdas chain to the old
    // ones rather than calling themselves.
    val existingSend = options.beforeSend
    options.beforeSend =
        SentryOptions.BeforeSendCallback { event, hint ->
            val passed = if (existingSend == null) event else existingSend.execute(event, hint)
            // Redaction runs after the existing callback, so an event it dropped is never touched,
            // and `apply` returns the same event object.
            if (passed == null) null else passed.apply { redactEventInPlace(this) }
        }
    val existingCrumb = options.beforeBreadcrumb
    options.beforeBreadcrumb =
        SentryOptions.BeforeBreadcrumbCallback { crumb, hint ->
            val passed = if (existingCrumb == null) crumb else existingCrumb.execute(crumb, hint)
            if (passed == null) {
                return@BeforeBreadcrumbCallback null
            }
            passed.message = redactSecrets(passed.message)
            // The keys are copied to a list first because entries are reassigned while they are
            // being walked.
            passed.data.keys.toList().forEach { key ->
                when (val value = passed.data[key]) {
                    is String -> passed.data[key] = redactSecrets(value) ?: value
                    null -> Unit
                    // A non-string value can still stringify to a token-bearing URL, so check its
                    // rendered form and replace it only when redaction changed something.
                    else -> {
                        val rendered = value.toString()
                        val cleaned = redactSecrets(rendered)
                        if (cleaned != rendered) {
                            passed.data[key] = cleaned
                        }
                    }
                }
            }
            passed
        }
}

private fun redactEventInPlace(event: SentryEvent) {
    event.message?.let { message ->
        message.message = redactSecrets(message.message)
        message.formatted = redactSecrets(message.formatted)
        message.params = message.params?.map { redactSecrets(it) }
    }
    event.exceptions?.forEach { exception ->
        exception.value = redactSecrets(exception.value)
    }
    // Breadcrumbs already attached to the event are scrubbed here too, but only their String data
    // values are rewritten.
    event.breadcrumbs?.forEach { crumb ->
        crumb.message = redactSecrets(crumb.message)
        crumb.data.keys.toList().forEach { key ->
            (crumb.data[key] as? String)?.let { crumb.data[key] = redactSecrets(it) ?: it }
        }
    }
}
