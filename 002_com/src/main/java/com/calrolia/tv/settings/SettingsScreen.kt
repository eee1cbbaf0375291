package com.calrolia.tv.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.model.Library
import com.calrolia.tv.ui.placeholder.DisplayPrefs

/**
 * Settings & account. Sections, top to bottom:
 *
 *  - Server & account: connected server, signed-in user [userName], "Change server"
 *    (runs [onReRunSetup]) and, when wired, sign-out.
 *  - Away from home: the "Watch from anywhere" rows, pairing this device, turning the
 *    remote off, its status badge and the watch-history sync line.
 *  - Libraries: the reachable-libraries toggles. Toggling persists immediately via
 *    [onSaveReachable] with the FULL reachable set.
 *  - Playback options: a read-only informational note, not a control.
 *  - Library display: the home-video previews toggle, then the tray choice when
 *    [closeToTray] is given.
 *  - Calrolia unlock: a read-only status row, plus an Unlock action when [onUnlock] is
 *    wired and the account is not [entitled].
 *  - Advanced & about: device name, app version, update, privacy/terms/support,
 *    licenses, "Reset app" and the destructive "Delete account", then "Done".
 *
 * Read-only properties use the styled focus-stop list; action rows are focusable
 * rounds that go Crimson on focus and confirm before destructive actions. The
 * Libraries toggles use the shared [ReachableLibraryRow].
 *
 * [initialReachable] is the persisted allowed set (keyed by library id) - ALWAYS the
 * saved truth, independent of [scopeError]. [scopeError] is the failed-save warning,
 * shown as a caption, never by mutating the checkbox state. When a save fails the
 * caller changes [reachableResetKey], so the map rebuilds from [initialReachable].
 */
@Composable
fun SettingsScreen(
    serverUrl: String?,
    userName: String?,
    version: String,
    deviceName: String,
    libraries: List<Library>,
    initialReachable: Set<String>,
    onSaveReachable: (Set<String>) -> Unit,
    onReRunSetup: () -> Unit,
    onResetApp: () -> Unit,
    onClose: () -> Unit,
    onOpenLicenses: () -> Unit,
    /** Opens the "Watch from anywhere" setup. The row is always shown. */
    onOpenRemote: () -> Unit = {},
    /**
     * Current save-error caption (a change that couldn't be applied right now), or
     * null when the last save succeeded. Surfaced as a warning hint; never overwrites
     * the checkbox state.
     */
    scopeError: String? = null,
    /**
     * The toggle map is `remember`-keyed by this (plus the library list and
     * [initialReachable]), so changing it rebuilds the map from [initialReachable].
     */
    reachableResetKey: Any? = null,
    /**
     * Initial value of the home-video previews option; pushed into [DisplayPrefs]
     * whenever it changes.
     */
    initialPersonalPreviews: Boolean = false,
    /** Called with the new home-video previews choice after the display flag is set. */
    onSetPersonalPreviews: (Boolean) -> Unit = {},
    /**
     * Whether closing the window keeps Calrolia running in the system tray. `null`
     * hides the section.
     */
    closeToTray: Boolean? = null,
    /** Called with the new tray choice. */
    onSetCloseToTray: (Boolean) -> Unit = {},
    /**
     * Deletes the Calrolia account. Invoked only after the user confirms the destructive
     * prompt. Null hides the row.
     */
    onDeleteAccount: (() -> Unit)? = null,
    /** Signs out of the Calrolia account only. Null hides the row. */
    onSignOut: (() -> Unit)? = null,
    /** A status line shown under the away-from-home rows. Null hides it. */
    remoteBadge: String? = null,
    /**
     * Runs the "Turn off watch from anywhere" action after the user confirms.
     * Null hides the row.
     */
    onTurnOffRemote: (() -> Unit)? = null,
    /**
     * Installs the waiting update. The row shows only when this and
     * [updateVersionAvailable] are both non-null.
     */
    onInstallUpdate: (() -> Unit)? = null,
    /** The version of a waiting update, or null when there is none. */
    updateVersionAvailable: String? = null,
    /** The outcome of an install attempt, shown as a small line. Null shows nothing. */
    updateStatus: String? = null,
    /** A read-only line describing watch-history sync. Null hides the row. */
    watchSyncStatus: String? = null,
    /**
     * Starts the one-time "watch from anywhere" purchase. When non-null and not entitled,
     * the Unlock section carries the price and an action; null leaves it informational.
     */
    onUnlock: (() -> Unit)? = null,
    /** Whether the account has already unlocked watch from anywhere. */
    entitled: Boolean = false,
    /** Sets up this device for use away from home. Null hides the row. */
    onPairThisDevice: (() -> Unit)? = null,
    /** Shown as the hint of the "Use this PC away from home" row. Null shows no hint. */
    pairThisDeviceHint: String? = null,
) {
    // Keep the display flag in line with the persisted choice.
    LaunchedEffect(initialPersonalPreviews) {
        // This is keyed on the value, so it writes the global flag only when the caller's choice
        // changes, not on every recomposition. A toggle below writes the flag directly and does
        // not re-run this effect until initialPersonalPreviews itself changes.
        DisplayPrefs.personalVideoPreviews = initialPersonalPreviews
    }

    // Local mirror of the allowed set so toggles are visible immediately; reset
    // whenever the library list, the persisted truth, or the reset key changes.
    val reachable = remember(libraries, initialReachable, reachableResetKey) {
        // Each library id maps to whether it is allowed. Ids in initialReachable with no matching
        // library are dropped here, so they never reach onSaveReachable. For example, libraries A,
        // B, C with initialReachable {A, X} give {A=true, B=false, C=false}. Turning C on then
        // saves {A, C}.
        mutableStateMapOf<String, Boolean>().apply {
            libraries.forEach { put(it.id, initialReachable.contains(it.id)) }
        }
    }

    val scroll = rememberScrollState()

    val titleFocus = remember { FocusRequester() }
    // requestFocus throws if the requester is not attached to a focus target yet. runCatching
    // turns that into "no initial focus" instead of a crash. Keyed on Unit, so it runs once when
    // the screen enters composition.
    LaunchedEffect(Unit) { runCatching { titleFocus.requestFocus() } }

    Box(
        modifier = Modifier.fillMaxSize().background(CalroliaColors.Ink),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(horizontal = 80.dp, vertical = 56.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A bounded, centered reading column, at most 820dp wide.
            Column(
                modifier = Modifier.widthIn(max = 820.dp).fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
            ) {
                // Stable anchor that takes initial focus so D-pad never starts on a toggle.
            FocusStop(first = true, modifier = Modifier.focusRequester(titleFocus)) { }

            // --- Server & account ------------------------------------------------
            GroupHeader("Server & account")
            InfoRow("Connected server", serverUrl?.let { prettyHost(it) } ?: "Not connected")
            // A null user name still reads as a signed-in state rather than blank.
            InfoRow("Signed in as", userName ?: "Signed in")
            ActionRow(
                label = "Change server",
                hint = "Reconnect, switch user, or re-scope",
                onClick = onReRunSetup,
            )
            if (onSignOut != null) {
                ActionRow(
                    label = "Sign out of Calrolia account",
                    hint = "Keeps your server sign-in",
                    onClick = onSignOut,
                )
            }

            // --- Away from home (Watch from anywhere) --------------------------------
            GroupHeader(
                "Away from home",
                "Watching at home is free. Watch from anywhere is a one-time charge.",
            )
            // This row has no null check; the default onOpenRemote does nothing but the row still
            // shows.
            ActionRow(
                label = "Watch from anywhere",
                hint = "Set up or pair a phone or device",
                onClick = onOpenRemote,
            )
            if (onPairThisDevice != null) {
                ActionRow(
                    label = "Use this PC away from home",
                    hint = pairThisDeviceHint,
                    onClick = onPairThisDevice,
                )
            }
            if (onTurnOffRemote != null) {
                // A two-phase destructive action: the first row only arms the confirmation,
                // which spells out the consequences; "Yes, turn it off" runs the real action.
                var confirmingOff by remember { mutableStateOf(false) }
                // confirmingOff is remembered inside the null check. If onTurnOffRemote becomes
                // null and later returns, the prompt starts disarmed again.
                if (!confirmingOff) {
                    ActionRow(
                        label = "Turn off watch from anywhere",
                        hint = "Stops sharing this server outside your home",
                        onClick = { confirmingOff = true },
                    )
                } else {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Turn off watch from anywhere? Your server stops being reachable " +
                            "outside your home and the Calrolia Remote user is removed from it. " +
                            "Devices you paired will only work on your home network. You can " +
                            "turn it back on any time - your unlock is kept.",
                        color = CalroliaColors.CrimsonBright,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
                    )
                    // The flag is cleared before the callback runs, so after confirming the prompt
                    // folds back into the single "Turn off" row.
                    ActionRow(
                        label = "Yes, turn it off",
                        hint = "Away-from-home access stops",
                        onClick = {
                            confirmingOff = false
                            onTurnOffRemote()
                        },
                        destructive = true,
                    )
                    // This is the autoFocus row. When the prompt appears, focus lands here, and
                    // Enter on arrival keeps the remote on.
                    ActionRow(
                        label = "Leave it on",
                        hint = null,
                        autoFocus = true,
                        onClick = { confirmingOff = false },
                    )
                }
            }
            if (remoteBadge != null) {
                Spacer(Modifier.height(4.dp))
                Text(
                    remoteBadge,
                    color = CalroliaColors.CrimsonBright,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(start = 4.dp),
                )
            }
            if (watchSyncStatus != null) {
                InfoRow("Watch history sync", watchSyncStatus)
            }

            Spacer(Modifier.height(6.dp))
            // This is an empty focus stop between the away-from-home rows and the library toggles,
            // so D-pad movement pauses between the two groups.
            FocusStop { }
            // With no libraries the map is empty and no toggle exists, so onSaveReachable is never
            // called from this screen.
            if (libraries.isEmpty()) {
                InfoRow("Libraries", "None found")
            } else {
                // reachable[lib.id] == true treats a missing key as off rather than failing on a
                // null Boolean.
                libraries.forEach { lib ->
                    ReachableLibraryRow(
                        name = lib.name,
                        on = reachable[lib.id] == true,
                        onToggle = { checked ->
                            // Mutate the local mirror, then hand the caller the FULL
                            // set to persist immediately.
                            reachable[lib.id] = checked
                            onSaveReachable(
                                reachable.filterValues { it }.keys.toSet(),
                            )
                        },
                    )
                }
            }
            // Save-error caption: surfaced only when the last change couldn't be
            // applied. The checkboxes are never changed here.
            if (scopeError != null) {
                Spacer(Modifier.height(6.dp))
                Text(
                    scopeError,
                    color = CalroliaColors.CrimsonBright,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(start = 4.dp),
                )
            }

            Spacer(Modifier.height(6.dp))
            // This is another empty stop, separating the library toggles and any save-error
            // caption from the next header.
            FocusStop { }

            // --- Playback options (read-only) -----------------------------------
            // A NOTE, not a control. No user encoding toggle exists.
            GroupHeader(
                "Playback options",
                "Calrolia picks quality and playback options for you. Manual controls are coming.",
            )

            // --- Library display -------------------------------------------------
            GroupHeader(
                "Library display",
                "Items without artwork get generated poster art with the title on it.",
            )
            // Home-video previews: flips the live display flag, then lets the caller persist it.
            val aggPreviews = com.calrolia.tv.ui.placeholder.DisplayPrefs.personalVideoPreviews
            // The row reads the live display flag rather than initialPersonalPreviews, so the
            // toggle shows the latest local choice.
            ReachableLibraryRow(
                name = "Video previews for home movies",
                on = aggPreviews,
                onToggle = { checked ->
                    com.calrolia.tv.ui.placeholder.DisplayPrefs.personalVideoPreviews = checked
                    onSetPersonalPreviews(checked)
                },
            )
            // The previews toggle is followed by a stop of its own before the optional tray
            // section.
            FocusStop { }

            // Closing the window either keeps Calrolia running in the system tray or quits it.
            if (closeToTray != null) {
                GroupHeader("When you close Calrolia")
                // Local copy of the choice so the toggle reacts at once; reset when
                // closeToTray changes.
                var trayOn by remember(closeToTray) { mutableStateOf(closeToTray) }
                // The local trayOn updates at once; a new closeToTray from the caller replaces it
                // through the remember key.
                ReachableLibraryRow(
                    name = "Keep running in the system tray",
                    on = trayOn,
                    onToggle = {
                        trayOn = it
                        onSetCloseToTray(it)
                    },
                )
                FocusStop { }
            }

            // --- Calrolia unlock (one-time $19.99) --------------------------------
            GroupHeader("Calrolia unlock")
            InfoRow("At home", "Free")
            // entitled wins over onUnlock: an unlocked account never shows the purchase action.
            // When not entitled, the price shows either way. Only a non-null onUnlock adds the
            // action row.
            if (entitled) {
                InfoRow("Watch from anywhere", "Unlocked")
            } else if (onUnlock != null) {
                InfoRow(
                    label = "Watch from anywhere",
                    value = "$19.99 one-time - watch from anywhere.",
                )
                ActionRow(
                    label = "Unlock Remote",
                    hint = "One-time purchase - watch away from home",
                    onClick = onUnlock,
                )
            } else {
                InfoRow(
                    label = "Watch from anywhere",
                    value = "$19.99 one-time - watch from anywhere.",
                )
            }

            // --- Advanced & about -----------------------------------------------
            GroupHeader("Advanced & about")
            InfoRow("Device name", deviceName)
            InfoRow("App version", version)
            // One install action, shown only when an installer is wired AND an update is waiting.
            if (onInstallUpdate != null && updateVersionAvailable != null) {
                ActionRow(
                    label = "Update to $updateVersionAvailable",
                    hint = "Downloads and verifies, then runs the installer",
                    onClick = onInstallUpdate,
                )
            }
            // The status shows independently of the update row, so an install outcome stays
            // visible after updateVersionAvailable goes null.
            if (updateStatus != null) {
                Text(
                    updateStatus,
                    color = CalroliaColors.CrimsonBright,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(start = 4.dp, top = 2.dp, bottom = 4.dp),
                )
            }
            InfoRow("Privacy policy", "mediahub.example/privacy")
            InfoRow("Terms of service", "mediahub.example/terms")
            InfoRow("Support", "support@mediahub.example")
            ActionRow(
                label = "Open-source licenses",
                hint = "Licenses and attributions",
                onClick = onOpenLicenses,
            )
            ActionRow(
                label = "Reset app",
                hint = "Deletes all app data on this device and starts over",
                onClick = onResetApp,
            )
            // Delete account: two-phase like turning off the remote - the destructive row
            // explains it, then asks once more (cannot be undone), so a stray click can't delete
            // the account. Confirming calls onDeleteAccount.
            if (onDeleteAccount != null) {
                // This follows the same pattern as turning off the remote. The flag is scoped to
                // the null check, and it is cleared before onDeleteAccount runs.
                var confirmingDelete by remember { mutableStateOf(false) }
                if (!confirmingDelete) {
                    ActionRow(
                        label = "Delete account",
                        hint = "Permanently erase your Calrolia account",
                        onClick = { confirmingDelete = true },
                        destructive = true,
                    )
                } else {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Delete your Calrolia account? This permanently erases your account " +
                            "and cannot be undone. Your media and server are untouched.",
                        color = CalroliaColors.CrimsonBright,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
                    )
                    ActionRow(
                        label = "Yes, delete my account",
                        hint = "This cannot be undone",
                        onClick = {
                            confirmingDelete = false
                            onDeleteAccount()
                        },
                        destructive = true,
                    )
                    // Focus is pulled here when the prompt opens, so the destructive "Yes" row is
                    // never the landing spot.
                    ActionRow(
                        label = "Keep my account",
                        hint = null,
                        autoFocus = true,
                        onClick = { confirmingDelete = false },
                    )
                }
            }
            // The wider gap sets "Done" apart from the destructive rows above it.
            Spacer(Modifier.height(28.dp))
            // The final action; Down stops here.
            ActionRow(
                label = "Done",
                onClick = onClose,
                lastStop = true,
            )
            // This trailing space leaves scroll room below "Done" so it does not sit on the bottom
            // edge.
            Spacer(Modifier.height(40.dp))
            }
        }
    }
}

/**
 * A focusable, non-clickable block that gives D-pad navigation a stop on read-only
 * content, so moving down the list lands row by row. Left and right are blocked;
 * [first] also blocks Up and [last] also blocks Down.
 */
@Composable
private fun FocusStop(
    first: Boolean = false,
    last: Boolean = false,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Modifier order matters here. focusProperties and onFocusChanged come before focusable, so
    // they apply to and observe this block's own focus target. clip comes before background so the
    // focus highlight has rounded corners.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .focusProperties {
                left = FocusRequester.Cancel
                right = FocusRequester.Cancel
                // Cancel stops the move in that direction. The first stop blocks Up so focus
                // cannot leave the top of the list, and the last stop blocks Down.
                if (first) up = FocusRequester.Cancel
                if (last) down = FocusRequester.Cancel
            }
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clip(shape)
            .background(if (focused) CalroliaColors.Surface else Color.Transparent)
            .padding(horizontal = 4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

/** A small letterspaced Crimson group header above a cluster of rows, with an optional
 *  quiet caption beneath.
 */
@Composable
private fun GroupHeader(title: String, subtitle: String? = null) {
    // The header sits inside a FocusStop, so D-pad movement halts on each section title instead of
    // skipping to the first row below it.
    Spacer(Modifier.height(28.dp))
    FocusStop {
        // Bottom padding is 8dp without a caption and 2dp with one, so a caption sits tight under
        // the title and carries its own 10dp gap.
        Text(
            title.uppercase(),
            color = CalroliaColors.Crimson,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 2.sp,
            modifier = Modifier.padding(bottom = if (subtitle == null) 8.dp else 2.dp),
        )
        if (subtitle != null) {
            Text(
                subtitle,
                color = CalroliaColors.SilverDim,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(bottom = 10.dp),
            )
        }
    }
}

/** A read-only property row: label on the left, Silver value on the right, inside a
 *  [FocusStop]. */
@Composable
private fun InfoRow(label: String, value: String) {
    FocusStop {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted label takes the leftover width and wraps if long. The value keeps
                // its natural width at the end.
                Text(
                    label,
                    color = CalroliaColors.OnInk,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    value,
                    color = CalroliaColors.Silver,
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.End,
                )
            }
    }
}

/** A labelled surface-tile action row; when focused its fill lightens and its border
 *  and hint turn Crimson. */
@Composable
private fun ActionRow(
    label: String,
    onClick: () -> Unit,
    hint: String? = null,
    autoFocus: Boolean = false,
    destructive: Boolean = false,
    lastStop: Boolean = false,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    // Drive initial focus onto the SAFE option of a confirmation (e.g. "Keep my account") so
    // D-pad/Enter can't land on the destructive choice by accident.
    val focusRequester = remember { FocusRequester() }
    // The effect exists only while autoFocus is true, and it runs once when the row enters
    // composition. runCatching covers a requester that is not attached yet.
    if (autoFocus) {
        LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    }
    // No indication; focus stays visible through the border and hint colours below.
    val interaction = remember { MutableInteractionSource() }
    // The vertical 5dp padding comes before clickable and the background, so the gap between tiles
    // is neither clickable nor painted. focusProperties and focusRequester come before clickable,
    // whose focus target they configure. The remaining padding sits inside the border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            // Left/right never leave the list; only the last action also blocks Down.
            .focusProperties {
                left = FocusRequester.Cancel
                right = FocusRequester.Cancel
                // Only the "Done" row sets lastStop, so Down halts on it. Other action rows let
                // Down continue.
                if (lastStop) down = FocusRequester.Cancel
            }
            .focusRequester(focusRequester)
            .onFocusChanged { focused = it.isFocused }
            .clickable(interactionSource = interaction, indication = null) {
                onClick()
            }
            .clip(shape)
            .background(if (focused) CalroliaColors.SurfaceHigh else CalroliaColors.Surface)
            .border(2.dp, if (focused) CalroliaColors.CrimsonBright else CalroliaColors.Outline, shape)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            color = if (destructive) CalroliaColors.CrimsonBright else CalroliaColors.OnInk,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.weight(1f),
        )
        // The empty string keeps a second Text in every row, so labels lay out the same whether a
        // hint is given or not.
        Text(
            hint ?: "",
            color = if (focused) CalroliaColors.CrimsonBright else CalroliaColors.SilverDim,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.End,
        )
    }
}

/** Strips scheme + trailing slash so the server reads like a host, not a URL. */
private fun prettyHost(url: String): String =
    url.removePrefix("https://").removePrefix("http://").trimEnd('/')
