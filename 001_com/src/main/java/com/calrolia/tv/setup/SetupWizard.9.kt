/*
 * Renders a manual server form whose address field, optional secret field and Connect button all
 * submit through onConnect, with an error line below when one is given.
 */
package com.calrolia.tv.setup

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Manual server entry form: an address field, an optional secret field, a connect button and
 * an optional error message.
 */
@Composable
internal fun ManualServerEntry(
    copy: WizardCopy,
    address: String,
    onAddress: (String) -> Unit,
    secret: String,
    onSecret: (String) -> Unit,
    withSecret: Boolean,
    autoFocus: Boolean,
    primary: Boolean,
    error: String?,
    onConnect: () -> Unit
) {
    // Pressing done here calls onConnect, the same as the button; only this field takes autoFocus.
    WizardTextField(
        value = address,
        onValueChange = onAddress,
        onDone = onConnect,
        placeholder = copy.serverAddressPlaceholder,
        autoFocus = autoFocus
    )

    // When withSecret is false, the secret field and its spacer are skipped and secret is not
    // shown.
    if (withSecret) {
        Spacer(Modifier.height(10.dp))
        WizardTextField(
            value = secret,
            onValueChange = onSecret,
            onDone = onConnect,
            placeholder = copy.secretLabel,
            secret = true
        )
    }

    Spacer(Modifier.height(12.dp))
    WizardButton(text = "Connect", primary = primary, onClick = onConnect)

    // A null error renders nothing below the button.
    if (error != null) {
        Spacer(Modifier.height(12.dp))
        StepBody(error)
    }
}
