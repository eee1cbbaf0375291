/*
 * Lets the user add a household member: a collapsed action opens a name field and a password form,
 * then the name and password go to the caller on submit.
 */
package com.calrolia.tv.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrolia.tv.setup.WizardTextField

// Shows an "Add member" action; once opened, shows the name field and the password form for the new member.
@Composable
internal fun AddMemberBlock(busy: Boolean, onAddMember: (memberName: String, password: String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    if (!open) {
        Action("Add member", remember { { open = true } })
        return
    }
    Stop { }
    WizardTextField(name, remember { { value: String -> name = value } }, remember { {} }, "Name", true)
    Spacer(Modifier.height(8.dp))
    // onSubmit is remembered only against onAddMember, yet it still sends the latest name, because
    // the name state is read when the lambda runs.
    PasswordForm(
        title = null,
        askCurrent = false,
        note = "They sign in with this name and password on their own devices.",
        busy = busy,
        submitLabel = "Add member",
        onSubmit = remember(onAddMember) {
            { _: String, password: String ->
                onAddMember(name, password)
                // The form closes and clears right after onAddMember returns, without waiting on
                // busy. Cancel does the same, so reopening starts blank.
                open = false
                name = ""
            }
        },
        onCancel = remember { { open = false; name = "" } },
    )
}
