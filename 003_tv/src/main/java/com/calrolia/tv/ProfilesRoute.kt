package com.calrolia.tv

import androidx.compose.foundation.focusGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.members.MemberDoorClient
import com.calrolia.tv.members.ProfileChip
import com.calrolia.tv.members.ProfileFlow
import com.calrolia.tv.members.ProfileMenu
import com.calrolia.tv.members.ProfileNameInput
import com.calrolia.tv.members.ProfileOverlay
import com.calrolia.tv.members.ProfilePopover
import com.calrolia.tv.members.ProfileStage
import com.calrolia.tv.setup.WhoIsWatchingDoors
import com.calrolia.tv.setup.WhoIsWatchingTakeover
import com.calrolia.tv.setup.isAlreadySignedInAs
import com.calrolia.tv.source.jellyfin.MemberSwitchController
import kotlinx.coroutines.launch

/** The household doors over the stored connection: the wizard's who's-watching step and the profile chip both switch and add through them. */
fun householdDoors(prefs: AppPrefs, s: MediaSource): WhoIsWatchingDoors {
    val door = MemberDoorClient()
    val switcher = MemberSwitchController(
        prefs,
        s.setup,
        door = { id, secret -> prefs.connection().let { door.switchTo(it?.serverUrl, it?.accessToken, id, secret) } },
        resetSessions = { s.bundle.sessionProvider.reset() },
    )
    return WhoIsWatchingDoors(
        load = { prefs.connection().let { door.list(it?.serverUrl, it?.accessToken) } },
        switch = switcher::switchTo,
        add = { name -> prefs.connection().let { door.createProfile(it?.serverUrl, it?.accessToken, name) } },
        signedInAs = { prefs.connection()?.userId },
        nameInput = ProfileNameInput.Field,
    )
}

/** The profile chip's state: the picker's flow, whether it is open, and [generation], which moves on each switch so the library loads the new member's view. */
class Profiles(val doors: WhoIsWatchingDoors) {
    var flow by mutableStateOf(doors.newFlow())
        private set
    var isOpen by mutableStateOf(false)
        private set
    var generation by mutableStateOf(0)
        private set

    /** The signed-in member's chip, or null while the household is unknown (not a Calrolia server, or unreachable). */
    val chip: ProfileChip?
        get() = ProfileMenu.chipOf(flow.household?.members?.firstOrNull { isAlreadySignedInAs(it, flow.current) }?.name)

    fun open() { isOpen = true }

    fun close() {
        isOpen = false
        if (flow.switched) generation++
        flow = doors.newFlow()
    }
}

/** [Profiles] over [s]; the household loads again when [signedIn] changes (the wizard has just signed someone in) and on each open of the picker (Settings may have added a member). */
@Composable
fun rememberProfiles(prefs: AppPrefs, s: MediaSource, signedIn: Boolean?): Profiles {
    val profiles = remember(s) { Profiles(householdDoors(prefs, s)) }
    LaunchedEffect(profiles.flow, signedIn, profiles.isOpen) { runCatching { profiles.flow.refresh() } }
    return profiles
}

/** The chip's picker over the screen: pick a member (their secret first where one is set) or add a profile; a switch closes it. */
@Composable
fun ProfilesRoute(profiles: Profiles) {
    if (!profiles.isOpen) return
    val flow = profiles.flow
    val scope = rememberCoroutineScope()
    LaunchedEffect(flow.switched) { if (flow.switched) profiles.close() }
    when (flow.stage) {
        // The arrows stay in the picker (Home lies under its scrim), so Escape still reaches it.
        ProfileStage.LIST -> ProfileOverlay(Modifier.focusProperties { onExit = { cancelFocusChange() } }.focusGroup().onPreviewKeyEvent { if (it.key == Key.Escape && it.type == KeyEventType.KeyUp) { profiles.close(); true } else false }) {
            ProfilePopover(
                rows = flow.rows,
                loading = flow.household == null && flow.loadError == null,
                loadError = flow.loadError,
                actionLine = flow.actionLine,
                busy = flow.busy,
                onPick = { row -> if (isAlreadySignedInAs(row, flow.current)) profiles.close() else scope.launch { flow.pick(row) } },
                onAdd = { flow.startAdd() },
            )
        }
        else -> WhoIsWatchingTakeover(flow, profiles.doors.nameInput)
    }
}
