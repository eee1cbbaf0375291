package com.calrolia.tv.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.model.Library
import com.calrolia.tv.offline.BUDGET_CHOICES
import com.calrolia.tv.offline.DownloadSettings
import com.calrolia.tv.offline.KEEP_EPISODE_CHOICES
import com.calrolia.tv.offline.budgetLabel
import com.calrolia.tv.offline.keepEpisodesLabel
import com.calrolia.tv.offline.keptForAnotherServerLine
import com.calrolia.tv.offline.nextInLadder
import com.calrolia.tv.offline.strandedSweepAsk
import com.calrolia.tv.offline.nextQuality
import com.calrolia.tv.offline.qualityLabel
import com.calrolia.tv.offline.reserveLabel
import com.calrolia.tv.offline.storageSummary
import com.calrolia.tv.player.AudioLanguagePreference
import com.calrolia.tv.player.PlaybackPrefs
import com.calrolia.tv.setup.ChangeServerConfirm
import com.calrolia.tv.setup.ChangeServerCopy
import com.calrolia.tv.ui.placeholder.DisplayPrefs
import kotlinx.coroutines.launch

/**
 * Your server: who is signed in, changing my password through [changePassword], and the two
 * ways off this server, each confirmed in an inline step.
 */
@Composable
fun YourServerPage(
    serverUrl: String?,
    userName: String?,
    changePassword: suspend (current: String, next: String) -> PasswordChangeOutcome,
    onChangeServer: () -> Unit,
    onForgetServer: () -> Unit,
) {
    SettingsInfoRow("Connected server", serverUrl?.removePrefix("https://")?.removePrefix("http://")?.trimEnd('/') ?: "Not connected")
    SettingsInfoRow("Signed in as", userName ?: "Signed in")

    val password = remember { InlineStep() }
    var line by remember { mutableStateOf<String?>(null) }
    if (!password.isOpen) {
        StepCard(password, PasswordCopy.ROW, hint = userName?.let(PasswordCopy::rowHint), onOpen = { line = null })
        line?.let { StatusLine(it, warning = false) }
    } else {
        PasswordStep(changePassword, onDone = { outcome -> line = PasswordCopy.lineFor(outcome); CloseInlineStep(password)() }, onCancel = CloseInlineStep(password)::invoke)
    }

    val change = remember { InlineStep() }
    if (!change.isOpen) {
        StepCard(change, ChangeServerCopy.CHANGE_ROW, hint = ChangeServerConfirm.TITLE)
    } else {
        reopenSetupHint()
        SettingsActionRow(ChangeServerConfirm.ACTION, onChangeServer)
        SettingsActionRow(ChangeServerConfirm.CANCEL, CloseInlineStep(change)::invoke, autoFocus = true)
    }

    val forget = remember { InlineStep() }
    if (!forget.isOpen) {
        StepCard(forget, ChangeServerCopy.FORGET_ROW, hint = ChangeServerCopy.FORGET_HINT, destructive = true)
    } else {
        forgetServerWarning()
        SettingsActionRow(ChangeServerCopy.FORGET_ACTION, onForgetServer, destructive = true)
        // The safe choice takes focus, so Enter on arrival keeps the server.
        SettingsActionRow(ChangeServerCopy.FORGET_CANCEL, CloseInlineStep(forget)::invoke, autoFocus = true)
    }
}

/** The row that opens [step]; when the step closes from its own controls, focus comes back to it. */
@Composable
private fun StepCard(step: InlineStep, label: String, hint: String?, destructive: Boolean = false, onOpen: () -> Unit = {}) {
    SettingsActionRow(label, { onOpen(); OpenInlineStep(step)() }, hint = hint, destructive = destructive, autoFocus = step.returning)
    if (step.returning) LaunchedEffect(Unit) { step.handOver() }
}

/** The change-password step: current, new and new again; a refusal stays open with its line. */
@Composable
private fun PasswordStep(
    changePassword: suspend (current: String, next: String) -> PasswordChangeOutcome,
    onDone: (PasswordChangeOutcome) -> Unit,
    onCancel: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    changePasswordButtonLabel()
    PasswordField(PasswordCopy.FIELD_CURRENT, current, autoFocus = true) { current = it }
    PasswordField(PasswordCopy.FIELD_NEW, next) { next = it }
    PasswordField(PasswordCopy.FIELD_NEW_AGAIN, again) { again = it }
    error?.let { StatusLine(it, warning = true) }
    SettingsActionRow(PasswordCopy.SUBMIT, {
        when {
            busy -> Unit
            next != again -> error = PasswordCopy.ERROR_MISMATCH
            else -> scope.launch {
                busy = true
                val outcome = changePassword(current, next)
                busy = false
                if (outcome == PasswordChangeOutcome.CHANGED) onDone(outcome) else error = PasswordCopy.lineFor(outcome)
            }
        }
    })
    SettingsActionRow(PasswordCopy.CANCEL, onCancel)
}

@Composable
internal fun PasswordField(label: String, value: String, autoFocus: Boolean = false, masked: Boolean = true, onValue: (String) -> Unit) {
    val focus = remember { FocusRequester() }
    if (autoFocus) LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (masked) PasswordVisualTransformation() else VisualTransformation.None,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = CalroliaColors.onInk,
            unfocusedTextColor = CalroliaColors.onInk,
            focusedBorderColor = CalroliaColors.crimsonBright,
            unfocusedBorderColor = CalroliaColors.outline,
            focusedLabelColor = CalroliaColors.crimsonBright,
            unfocusedLabelColor = CalroliaColors.silverDim,
        ),
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).focusRequester(focus).readingControl(),
    )
}

@Composable
internal fun StatusLine(text: String, warning: Boolean) {
    Text(
        text,
        color = if (warning) CalroliaColors.crimsonBright else CalroliaColors.silver,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(start = 4.dp, top = 2.dp, bottom = 6.dp),
    )
}

/**
 * Playback: each switch shows and sets [PlaybackPrefs], which the player reads, and hands the
 * new choice to [persist] so it outlives this run. [serverSkipIntro] says under the skip switch what the server does about it.
 */
@Composable
fun PlaybackPage(
    persist: (PlaybackChoice) -> Unit,
    volumeNormalization: Boolean,
    serverSourceName: String,
    serverSkipIntro: @Composable () -> Unit = {},
) {
    ReachableLibraryRow(SettingsCopy.AUTO_PLAY_NEXT_ROW, PlaybackPrefs.autoPlayNext, { on ->
        PlaybackPrefs.autoPlayNext = on
        persist(PlaybackChoice.AutoPlayNext(on))
    })
    autoPlayNextHint()
    ReachableLibraryRow(SettingsCopy.SKIP_PROMPTS_ROW, PlaybackPrefs.skipPrompts, { on ->
        PlaybackPrefs.skipPrompts = on
        persist(PlaybackChoice.SkipPrompts(on))
    })
    skipButtonHint()
    serverSkipIntro()
    ChoiceRow(
        AudioLanguagePreference.ROW,
        AudioLanguagePreference.label(PlaybackPrefs.audioLanguage, PlaybackPrefs.deviceLanguage),
        onNext = {
            val next = AudioLanguagePreference.next(PlaybackPrefs.audioLanguage)
            PlaybackPrefs.audioLanguage = next
            persist(PlaybackChoice.AudioLanguage(next))
        },
    )
    audioLanguageHint()
    SettingsGroupHeader(SettingsCopy.MUSIC_GROUP)
    ReachableLibraryRow(
        SettingsCopy.NORMALIZATION_ROW,
        volumeNormalization,
        { on -> persist(PlaybackChoice.VolumeNormalization(on)) },
        hint = SettingsCopy.normalizationHint(serverSourceName),
    )
}

/** One changed playback choice, to be stored. */
sealed interface PlaybackChoice {
    data class AutoPlayNext(val on: Boolean) : PlaybackChoice
    data class SkipPrompts(val on: Boolean) : PlaybackChoice
    data class AudioLanguage(val code: String?) : PlaybackChoice
    data class VolumeNormalization(val on: Boolean) : PlaybackChoice
}

/**
 * Library & menu: personal video previews (the live [DisplayPrefs] flag), the favourites row on
 * Home, and the entries to purchases and migration where their screens are given; a switch per
 * purchased wall ([storeWalls]), and the [requests] service (its label, and what opens it) where one was found.
 */
@Composable
fun LibraryAndMenuPage(
    onSetPersonalPreviews: (Boolean) -> Unit,
    favoritesRow: Boolean,
    onSetFavoritesRow: (Boolean) -> Unit,
    onOpenPurchases: (() -> Unit)? = null,
    onOpenMigration: (() -> Unit)? = null,
    storeWalls: List<StoreWallOptIn> = emptyList(),
    onSetStoreWall: (id: String, on: Boolean) -> Unit = { _, _ -> },
    requests: Pair<String, () -> Unit>? = null,
) {
    ReachableLibraryRow("Video previews for home movies", DisplayPrefs.personalVideoPreviews, { on ->
        DisplayPrefs.personalVideoPreviews = on
        onSetPersonalPreviews(on)
    })
    posterArtHint()
    ReachableLibraryRow("Favorites row on Home", favoritesRow, onSetFavoritesRow)
    onOpenPurchases?.let { SettingsActionRow("Purchases", it, hint = SettingsCopy.PURCHASED_WALLS_GROUP_HINT) }
    storeWalls.forEach { wall -> ReachableLibraryRow(wall.label, wall.on, { on -> onSetStoreWall(wall.id, on) }, hint = SettingsCopy.PURCHASED_WALLS_SWITCH_HINT) }
    requests?.let { (label, open) -> SettingsActionRow("Requests", open, hint = label) }
    onOpenMigration?.let { SettingsActionRow("Move from another server", it) }
}

/**
 * Watch from anywhere: which libraries travel. The owner chooses, saving the full set through
 * [onSave] at each toggle, with [saveError] under the list when the last save failed; a member
 * sees the owner's choice.
 */
@Composable
fun AwayFromHomePage(
    libraries: List<Library>,
    initialReachable: Set<String>,
    isOwner: Boolean,
    saveError: String?,
    onSave: (Set<String>) -> Unit,
) {
    SettingsGroupHeader(SettingsCopy.LIBRARIES_TRAVEL_HEADING)
    StatusLine(if (isOwner) SettingsCopy.SCOPING_OWNER else SettingsCopy.SCOPING_MEMBER, warning = false)
    val reachable = remember(libraries, initialReachable) {
        mutableStateMapOf<String, Boolean>().apply { libraries.forEach { put(it.id, it.id in initialReachable) } }
    }
    if (libraries.isEmpty()) SettingsInfoRow("Libraries", "None found")
    libraries.forEach { lib ->
        ReachableLibraryRow(lib.name, reachable[lib.id] == true, { on ->
            reachable[lib.id] = on
            onSave(reachable.filterValues { it }.keys)
        }, enabled = isOwner)
    }
    nothingLeavesHomeHint()
    saveError?.let { StatusLine(it, warning = true) }
}

/** This device & about: its name and version, the [update] to a newer release where one is out (its version, and what opens it), the tray, the legal notices and reset. */
@Composable
fun ThisDevicePage(
    deviceName: String,
    version: String,
    closeToTray: Boolean,
    onSetCloseToTray: (Boolean) -> Unit,
    onOpenLegalNotices: () -> Unit,
    onResetApp: () -> Unit,
    update: Pair<String, () -> Unit>? = null,
    updateNote: String? = null,
) {
    SettingsInfoRow("Device name", deviceName)
    SettingsInfoRow("Version", version)
    update?.let { (to, open) -> SettingsActionRow(SettingsCopy.updateTo(to), open, hint = updateNote ?: "Opens the new release's page") }
    var tray by remember(closeToTray) { mutableStateOf(closeToTray) }
    ReachableLibraryRow(SettingsCopy.CLOSE_TO_TRAY_ROW, tray, { on -> tray = on; onSetCloseToTray(on) },
        hint = SettingsCopy.closeToTrayHint(hostsAnywhereLink = false))
    SettingsActionRow(SettingsCopy.LEGAL_NOTICES_ROW, onOpenLegalNotices, hint = SettingsCopy.LEGAL_NOTICES_HINT)
    val reset = remember { InlineStep() }
    if (!reset.isOpen) {
        StepCard(reset, "Reset app", hint = "Deletes all app data on this device and starts over", destructive = true)
    } else {
        StatusLine("Reset Calrolia on this device? Its connection and every choice made here are deleted, and setup starts again.", warning = true)
        SettingsActionRow("Yes, reset", onResetApp, destructive = true)
        SettingsActionRow("Keep everything", CloseInlineStep(reset)::invoke, autoFocus = true)
    }
}

/**
 * Downloads: what the copies on this device use, and the three choices the download manager reads
 * at each decision (quality of a new download, the storage limit, episodes kept per series). Each
 * row steps to its ladder's next choice and hands the whole new [DownloadSettings] to [onChange].
 * Copies kept for another server are named; those no server can bring back are offered to [onForgetStranded].
 */
@Composable
fun DownloadsPage(ui: DownloadsGroupUi, onForgetStranded: () -> Unit = {}, onChange: (DownloadSettings) -> Unit) {
    val settings = ui.settings
    SettingsInfoRow("Storage", storageSummary(ui.usedBytes, ui.remainingBytes, ui.budgetBytes))
    if (ui.activeCount > 0) SettingsInfoRow("Downloading", ui.activeCount.toString())
    ChoiceRow("Quality for new downloads", qualityLabel(settings.defaultQuality), onNext = {
        onChange(settings.copy(defaultQuality = nextQuality(settings.defaultQuality)))
    })
    ChoiceRow("Storage limit", budgetLabel(settings.budgetBytes), onNext = {
        onChange(settings.copy(budgetBytes = nextInLadder(BUDGET_CHOICES, settings.budgetBytes)))
    })
    ChoiceRow("Episodes of each series", keepEpisodesLabel(settings.keepLastEpisodes), onNext = {
        onChange(settings.copy(keepLastEpisodes = nextInLadder(KEEP_EPISODE_CHOICES, settings.keepLastEpisodes)))
    })
    SettingsInfoRow("Always left free", reserveLabel(ui.reserveBytes))
    ui.folderPath?.let { SettingsInfoRow("Folder", it) }
    ui.parked.keptForAnotherServerLine()?.let { StatusLine(it, warning = false) }
    ui.folderPath?.let { ui.parked.strandedSweepAsk(it) }?.let { ask ->
        StatusLine(ask, warning = true)
        SettingsActionRow("Delete them", onForgetStranded, destructive = true)
    }
    if (!ui.entitled) pausedDownloadsHint()
    uninstallDownloadsHint()
}
