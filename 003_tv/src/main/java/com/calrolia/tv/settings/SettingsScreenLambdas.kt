/*
 * Keeps the settings screen's fixed hints and labels as parameterless composable lambdas, each
 * emitting one Text. crimsonBright marks the two warnings, silverDim the ordinary hints, silver
 * the household note, and onInk with titleMedium the button label. A top padding of 2 dp tucks a
 * hint under the control above it. None reads state, so each text must be kept in step with the
 * behaviour it describes by hand.
 */
package com.calrolia.tv.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calrolia.tv.designsystem.CalroliaColors

// ---------------------------------------------------------------------
//  Fixed hints and labels shown on the settings screen.
// ---------------------------------------------------------------------
internal val reopenSetupHint: @Composable () -> Unit = {
    Text(
        "This reopens setup so you can pick a server and sign in. Nothing changes until you finish - back out and the server you have now is still the one you have.",
        modifier = Modifier.padding(start = 4.dp, top = 2.dp, bottom = 6.dp),
        color = CalroliaColors.silverDim,
        style = MaterialTheme.typography.labelMedium,
    )
}

// Warning shown before the server is forgotten on this device.
internal val forgetServerWarning: @Composable () -> Unit = {
    Text(
        "Forget this server on this device? Calrolia will not know where your library is until you set it up again, and you will need to sign in. Your films, your libraries, and what everybody has watched all stay exactly where they are, on the server.",
        modifier = Modifier.padding(start = 4.dp, top = 2.dp, bottom = 6.dp),
        color = CalroliaColors.crimsonBright,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Padded only at the start, and its wording "selected above" assumes it follows the choices it
 * refers to.
 */
internal val nothingLeavesHomeHint: @Composable () -> Unit = {
    Text(
        "Nothing leaves your home unless it is selected above.",
        modifier = Modifier.padding(start = 4.dp),
        color = CalroliaColors.silverDim,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * States that the switch gates only turning sharing on from other devices, while turning it off
 * from any device is always allowed.
 */
internal val watchFromAnywhereHint: @Composable () -> Unit = {
    Text(
        "On (the default): your TV, phone or laptop can ask this PC to switch watch-from-anywhere on, so you never have to walk over here to do it. Off: only this PC can switch it ON, and your other devices are told so rather than left waiting. Turning it OFF from another device always works either way - nothing should ever leave your library shared when you have asked it not to be.",
        modifier = Modifier.padding(start = 4.dp, top = 2.dp),
        color = CalroliaColors.silverDim,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Ends with the same this-device-only sentence as skipButtonHint, so the two change together if
 * that scope changes.
 */
internal val autoPlayNextHint: @Composable () -> Unit = {
    Text(
        "On counts down at the end of an episode and starts the next one, with a Cancel button to stop it. Off waits for you to press Play next episode. This applies to this device only.",
        modifier = Modifier.padding(start = 4.dp, top = 2.dp),
        color = CalroliaColors.silverDim,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Ties the Skip button to titles whose intro or credits are marked.
 */
internal val skipButtonHint: @Composable () -> Unit = {
    Text(
        "On shows a Skip button when a title's intro or credits are marked. Off hides it and plays straight through. This applies to this device only.",
        modifier = Modifier.padding(start = 4.dp, top = 2.dp),
        color = CalroliaColors.silverDim,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * The chosen language applies only when a track in it exists, and the track can still be switched
 * during playback.
 */
internal val audioLanguageHint: @Composable () -> Unit = {
    Text(
        "A film starts in this language when it has a track in it. You can switch to another track while it plays.",
        modifier = Modifier.padding(start = 4.dp, top = 2.dp),
        color = CalroliaColors.silverDim,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Shares crimsonBright with forgetServerWarning but has no top padding and a 6 dp gap below it.
 */
internal val pausedDownloadsHint: @Composable () -> Unit = {
    Text(
        "New downloads are paused because this device is no longer unlocked. What you have already downloaded stays on this device and still plays.",
        modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
        color = CalroliaColors.crimsonBright,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Says "this computer" where the neighbouring hints say "this device".
 */
internal val uninstallDownloadsHint: @Composable () -> Unit = {
    Text(
        "Uninstalling Calrolia leaves your downloads on this computer. Remove them here first if you want the space back.",
        modifier = Modifier.padding(start = 4.dp, top = 2.dp),
        color = CalroliaColors.silverDim,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Off keeps the generated art and On switches to a video-frame tile, the reverse of a "show poster
 * art" switch.
 */
internal val posterArtHint: @Composable () -> Unit = {
    Text(
        "Selecting Off keeps the generated poster art for personal videos. Selecting On shows a video-frame style tile instead.",
        modifier = Modifier.padding(start = 4.dp, top = 2.dp),
        color = CalroliaColors.silverDim,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * The steps 3, 5, 10 and 30 are literal text here, and nothing in this file links them to the
 * interval options.
 */
internal val slideshowIntervalHint: @Composable () -> Unit = {
    Text(
        "How long a slideshow rests on each photo. Press OK to step through 3, 5, 10 and 30 seconds. Start a slideshow with OK while a photo is full screen.",
        modifier = Modifier.padding(start = 4.dp, top = 2.dp),
        color = CalroliaColors.silverDim,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * A field label rather than a hint: it has 6 dp of top padding and no bottom padding.
 */
internal val computerAddressLabel: @Composable () -> Unit = {
    Text(
        "Type your computer's address",
        modifier = Modifier.padding(start = 4.dp, top = 6.dp),
        color = CalroliaColors.silverDim,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Turning a store off removes its titles everywhere in Calrolia on this device.
 */
internal val storeAppsHint: @Composable () -> Unit = {
    Text(
        "Calrolia does not play these - it hands each one to the store's own app, which plays it under the store account that bought it. Turn a switch off and nothing from that store appears anywhere in Calrolia on this device.",
        modifier = Modifier.padding(start = 4.dp, top = 2.dp),
        color = CalroliaColors.silverDim,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Uses silver rather than silverDim, with 6 dp below it.
 */
internal val householdMembersHint: @Composable () -> Unit = {
    Text(
        "Household members are added and given passwords in the Calrolia app on a Windows PC. Everything else on this page you can do from here.",
        modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
        color = CalroliaColors.silver,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Matches addMemberButtonLabel in padding, colour and style, so change both together.
 */
internal val changePasswordButtonLabel: @Composable () -> Unit = {
    Text(
        "Change password",
        modifier = Modifier.padding(start = 4.dp, top = 6.dp, bottom = 4.dp),
        color = CalroliaColors.onInk,
        style = MaterialTheme.typography.titleMedium,
    )
}
