/*
 * Builds the owner's Household page by joining the server's user list with the PIN flags from the
 * household door, matching the two on ids with dashes removed. Every action goes through run,
 * which ignores a press while another action is busy, shows the line the action returns, then
 * reads the household again. Reading happens when the page opens for a source and after each
 * action. A failed read keeps the last list shown and sets the unreachable message.
 */
package com.calrolia.tv

import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.members.MemberCopy
import com.calrolia.tv.members.MemberDoorClient
import com.calrolia.tv.settings.HouseholdMember
import com.calrolia.tv.settings.HouseholdMembersScreen
import com.calrolia.tv.settings.MemberActionOutcome
import com.calrolia.tv.settings.PasswordCopy
import com.calrolia.tv.source.jellyfin.AccountPasswordController
import com.calrolia.tv.source.jellyfin.HouseholdMembersController
import kotlinx.coroutines.launch

/** The owner's Household page: the server's users, with each one's PIN state from the household door, and the actions on them. */
@Composable
fun HouseholdRoute(prefs: AppPrefs, s: MediaSource, onBack: () -> Unit) {
    // Keyed on s, so a different media source gets fresh controllers over its own provider.
    val users = remember(s) { HouseholdMembersController(s.provider) }
    val mine = remember(s) { AccountPasswordController(s.provider) }
    val door = remember { MemberDoorClient() }
    val scope = rememberCoroutineScope()
    // Stays null until the first read succeeds.
    var members by remember { mutableStateOf<List<HouseholdMember>?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var actionLine by remember { mutableStateOf<String?>(null) }

    suspend fun reload() {
        runCatching {
            // With no stored connection, null url and token go to the door; a missing household
            // gives an empty map, so every user's hasPin is then null.
            val pins = prefs.connection().let { door.list(it?.serverUrl, it?.accessToken) }.household?.members.orEmpty()
                .associate { it.id.replace("-", "") to it.hasPin }
            // Users the door did not list get a null hasPin.
            users.members().map { it.copy(hasPin = pins[it.id.replace("-", "")]) }
        }.onSuccess { members = it; loadError = null }.onFailure { loadError = MemberCopy.UNREACHABLE }
    }
    // Runs [act], shows the line its outcome earns, and reads the household again.
    fun run(act: suspend () -> String) {
        // While busy is true a press is dropped, not queued.
        if (busy) return
        scope.launch {
            busy = true
            // The finally clears busy even when act throws, so the page is not left locked.
            actionLine = try { act() } finally { busy = false }
            reload()
        }
    }
    // An empty line from PasswordCopy shows as "Done.".
    fun line(o: MemberActionOutcome) = PasswordCopy.lineFor(o).ifEmpty { "Done." }
    // Empty while the list is unloaded or the id is unknown.
    fun nameOf(id: String) = members?.firstOrNull { it.id == id }?.name.orEmpty()
    LaunchedEffect(s) { reload() }

    // The page's plain lines take the hub's text colour.
    CompositionLocalProvider(LocalContentColor provides CalroliaColors.TextPrimary) {
        HouseholdMembersScreen(
            members = members,
            loadError = loadError,
            busy = busy,
            actionLine = actionLine,
            onSetPassword = { id, password -> run { line(users.setPassword(id, password)) } },
            onChangeMyPassword = { current, password -> run { PasswordCopy.lineFor(mine.changeMyPassword(current, password)).ifEmpty { PasswordCopy.SUCCESS } } },
            onAddMember = { name, password -> run { line(users.addMember(name, password)) } },
            onRemoveMember = { id -> run { line(users.removeMember(id)) } },
            onSetPin = { id, pin, current ->
                run {
                    // The id goes out without dashes, the same form the door's list was keyed by.
                    val outcome = prefs.connection().let { door.setPin(it?.serverUrl, it?.accessToken, id.replace("-", ""), pin, current) }
                    // Only a cleared PIN (pin null) that comes back DONE gets the clear message;
                    // every other outcome, a successful set included, goes to pinRefusal with the
                    // member's name.
                    if (pin == null && outcome == com.calrolia.tv.members.MemberPinOutcome.DONE) MemberCopy.CLEAR_PIN_DONE
                    else MemberCopy.pinRefusal(outcome, nameOf(id))
                }
            },
            onFreeProfile = { id ->
                run { MemberCopy.freeProfileRefusal(prefs.connection().let { door.clearPassword(it?.serverUrl, it?.accessToken, id.replace("-", "")) }, nameOf(id)) }
            },
            onBack = onBack,
        )
    }
}
