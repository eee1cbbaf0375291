/*
 * Holds the short help notes and labels for a settings screen as private, parameterless
 * composables, each emitting a single Text. Because they are private, only code in this same file
 * can call them. Most use labelMedium in silverDim with a 4 dp start indent and 2 dp top padding,
 * which sets them close under the control they explain. ForgetServerWarning and
 * DownloadsPausedNote use crimsonBright, HouseholdNote uses silver, and ChangePasswordLabel uses
 * titleMedium in onInk, so the colour and style mark which kind of message is shown.
 */
package com.calrolia.tv.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors

/**
 * Besides the usual 2 dp top gap, this note has 6 dp of bottom padding, so it keeps a gap above
 * whatever is placed below it.
 */
@Composable private fun ReopenSetupNote() {
    Text(
        "This reopens setup so you can pick a server and sign in. Nothing changes " +
            "until you finish - back out and the server you have now is still the one " +
            "you have.",
        style = MaterialTheme.typography.labelMedium,
        color = CalroliaColors.silverDim,
        modifier = Modifier.padding(start = 4.dp, top = 2.dp, bottom = 6.dp),
    )
}

/**
 * Uses the same padding as ReopenSetupNote but crimsonBright instead of silverDim. The text says
 * the server stays unchanged, but this function only displays that text and takes no action.
 */
@Composable private fun ForgetServerWarning() {
    Text(
        "Forget this server on this device? Calrolia will not know where your library " +
            "is until you set it up again, and you will need to sign in. Your " +
            "films, your libraries, and what everybody has watched all stay exactly " +
            "where they are, on the server.",
        style = MaterialTheme.typography.labelMedium,
        color = CalroliaColors.crimsonBright,
        modifier = Modifier.padding(start = 4.dp, top = 2.dp, bottom = 6.dp),
    )
}

/**
 * Has only top padding, so any space below it depends on the next element. The same holds for the
 * notes that follow unless they set bottom padding.
 */
@Composable private fun AutoPlayNote() {
    Text(
        "On counts down at the end of an episode and starts the next one, with a Cancel " +
            "button to stop it. Off waits for you to press Play next episode. This " +
            "applies to this device only.",
        style = MaterialTheme.typography.labelMedium,
        color = CalroliaColors.silverDim,
        modifier = Modifier.padding(start = 4.dp, top = 2.dp),
    )
}

@Composable private fun SkipButtonNote() {
    Text(
        "On shows a Skip button when a title's intro or credits are marked. Off hides " +
            "it and plays straight through. This applies to this device only.",
        style = MaterialTheme.typography.labelMedium,
        color = CalroliaColors.silverDim,
        modifier = Modifier.padding(start = 4.dp, top = 2.dp),
    )
}

/**
 * Only describes how audio language works. Which track is chosen is decided outside this
 * composable.
 */
@Composable private fun AudioLanguageNote() {
    Text(
        "A film starts in this language when it has a track in it. You can switch to " +
            "another track while it plays.",
        style = MaterialTheme.typography.labelMedium,
        color = CalroliaColors.silverDim,
        modifier = Modifier.padding(start = 4.dp, top = 2.dp),
    )
}

/**
 * Fixed text only. It reads no setting, so the On and Off wording has to be kept in line with the
 * real behaviour by hand.
 */
@Composable private fun PosterArtNote() {
    Text(
        "Selecting Off keeps the generated poster art for personal videos. " +
            "Selecting On shows a video-frame style tile instead.",
        style = MaterialTheme.typography.labelMedium,
        color = CalroliaColors.silverDim,
        modifier = Modifier.padding(start = 4.dp, top = 2.dp),
    )
}

/**
 * The 3, 5, 10 and 30 second steps appear here only as words. If the durations change elsewhere,
 * this string has to be changed to match.
 */
@Composable private fun SlideshowNote() {
    Text(
        "How long a slideshow rests on each photo. Press OK to step through " +
            "3, 5, 10 and 30 seconds. Start a slideshow with OK while a " +
            "photo is full screen.",
        style = MaterialTheme.typography.labelMedium,
        color = CalroliaColors.silverDim,
        modifier = Modifier.padding(start = 4.dp, top = 2.dp),
    )
}

/**
 * Uses a 6 dp top gap instead of the notes' 2 dp, so this label sits further from the element
 * above it.
 */
@Composable private fun ComputerAddressLabel() {
    Text(
        "Type your computer's address",
        style = MaterialTheme.typography.labelMedium,
        color = CalroliaColors.silverDim,
        modifier = Modifier.padding(start = 4.dp, top = 6.dp),
    )
}

/**
 * Each piece ends in a space, except the last, so the joined sentence reads without run-together
 * words. The same rule applies to the other multi-piece strings here.
 */
@Composable private fun StoreAppsNote() {
    Text(
        "Calrolia does not play these - it hands each one to the store's " +
            "own app, which plays it under the store account that bought it. " +
            "Turn a switch off and nothing from that store appears anywhere " +
            "in Calrolia on this device.",
        style = MaterialTheme.typography.labelMedium,
        color = CalroliaColors.silverDim,
        modifier = Modifier.padding(start = 4.dp, top = 2.dp),
    )
}

/**
 * A five-sentence note joined from string pieces. It states that it applies only away from home,
 * but holds no logic of its own.
 */
@Composable private fun StreamingQualityNote() {
    Text(
        "Auto checks your connection and picks the quality for you. " +
            "Data saver uses the least data, Standard suits most connections, " +
            "and Best needs a fast one. If a film keeps stopping to load, " +
            "Calrolia lowers the quality and carries on from where you were. " +
            "This applies to this device only, and only away from home.",
        style = MaterialTheme.typography.labelMedium,
        color = CalroliaColors.silverDim,
        modifier = Modifier.padding(start = 4.dp, top = 2.dp),
    )
}

/**
 * Has start padding only, with no top or bottom gap, so it sits directly against its neighbours.
 */
@Composable private fun NothingLeavesHomeNote() {
    Text(
        "Nothing leaves your home unless it is selected above.",
        style = MaterialTheme.typography.labelMedium,
        color = CalroliaColors.silverDim,
        modifier = Modifier.padding(start = 4.dp),
    )
}

/**
 * Three paragraphs' worth of text joined into one Text. There are no line breaks, so the text
 * wraps as one block.
 */
@Composable private fun WatchFromAnywhereNote() {
    Text(
        "On (the default): your TV, phone or laptop can ask this PC to switch watch-from-anywhere on, so you never have to walk over here to do it. " +
            "Off: only this PC can switch it ON, and your other devices are told so rather than left waiting. " +
            "Turning it OFF from another device always works either way - nothing should ever leave your library shared when you have asked it not to be.",
        style = MaterialTheme.typography.labelMedium,
        color = CalroliaColors.silverDim,
        modifier = Modifier.padding(start = 4.dp, top = 2.dp),
    )
}

/**
 * Uses a 4 dp top gap, between the usual 2 dp and the label's 6 dp.
 */
@Composable private fun PairDeviceNote() {
    Text(
        "To watch on another device away from home, create a code under Pair a device.",
        style = MaterialTheme.typography.labelMedium,
        color = CalroliaColors.silverDim,
        modifier = Modifier.padding(start = 4.dp, top = 4.dp),
    )
}

/**
 * Drawn in silver rather than silverDim, with bottom padding and no top padding, so it reads as a
 * lead-in above the controls below it.
 */
@Composable private fun HouseholdNote() {
    Text(
        "Household members with passwords of their own are added only in the " +
            "Calrolia app on a Windows PC. No Windows PC? Give each person a " +
            "profile instead: pick the name on Home, then Add a profile. " +
            "media-app.example/household has the rest. Everything else on this page you can do from here.",
        style = MaterialTheme.typography.labelMedium,
        color = CalroliaColors.silver,
        modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
    )
}

/**
 * Shares HouseholdNote's padding but uses crimsonBright, the same warning colour
 * ForgetServerWarning uses.
 */
@Composable private fun DownloadsPausedNote() {
    Text(
        "New downloads are paused because this device is no longer unlocked. " +
            "What you have already downloaded stays on this device and still plays.",
        style = MaterialTheme.typography.labelMedium,
        color = CalroliaColors.crimsonBright,
        modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
    )
}

/**
 * Standard note padding and colour. The text refers to removing downloads but triggers nothing
 * itself.
 */
@Composable private fun UninstallNote() {
    Text(
        "Uninstalling Calrolia leaves your downloads on this computer. " +
            "Remove them here first if you want the space back.",
        style = MaterialTheme.typography.labelMedium,
        color = CalroliaColors.silverDim,
        modifier = Modifier.padding(start = 4.dp, top = 2.dp),
    )
}

/**
 * The only Text in this file styled as a title, with titleMedium in onInk and 4 dp below it to sit
 * above its fields.
 */
@Composable private fun ChangePasswordLabel() {
    Text(
        "Change password",
        style = MaterialTheme.typography.titleMedium,
        color = CalroliaColors.onInk,
        modifier = Modifier.padding(start = 4.dp, top = 6.dp, bottom = 4.dp),
    )
}
