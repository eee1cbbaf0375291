/*
 * Keeps the browse screen's UI state in caller-owned Compose MutableState holders and routes focus
 * between the poster wall, letter rail, blade panels, sidebar, chip and search field. Most
 * functions read or write one holder. The rest combine them: stepWallFocus stamps a wall step with
 * a fresh generation, applyWallRoute sends a route to the wall, chip or search field,
 * switchBladePanel and leaveTransportPanel move focus inside and out of the blade, and applySort
 * either re-enters the wall or starts a sort change.
 */
package com.calrolia.tv.library

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.calrolia.tv.model.BrowseKeyboardState
import com.calrolia.tv.model.BrowseSort
import com.calrolia.tv.player.AudioPlayerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun setNavGen(navGen: MutableState<Int>, value: Int) {

    navGen.value = value

}

// Bumps the navigation generation so the wall treats the step as a new request.
internal fun stepWallFocus(
    navGen: MutableState<Int>,
    navTarget: MutableState<WallStep?>,
    target: Int,
    snap: Boolean = false,
) {

    // The generation is written before the WallStep is built, so the second readNavGen sees the
    // bumped state. For example, generation 4 becomes 5 and the step is WallStep(target, 5, snap),
    // which stays distinct even when target repeats.
    setNavGen(navGen, readNavGen(navGen) + 1)

    writeNavTarget(navTarget, WallStep(target, readNavGen(navGen), snap))

}

/**
 * Each route kind goes to one target. A cell index becomes a wall step, the chip and search routes
 * focus those controls, and Stay leaves focus and state untouched.
 */
internal fun applyWallRoute(
    navGen: MutableState<Int>,
    navTarget: MutableState<WallStep?>,
    chipReq: FocusRequester,
    searchReq: FocusRequester,
    route: WallRoute.To,
) {

    when (route) {

        is WallRoute.To.Cell -> stepWallFocus(

            navGen, navTarget,

            route.index, route.snapTop)

        WallRoute.To.Chip -> { focusChip(chipReq) }

        // FocusRequester.requestFocus throws when the requester is not attached to a focusable
        // node. runCatching drops that error, so focus simply stays where it was.
        WallRoute.To.Search -> runCatching { searchReq.requestFocus() }

        WallRoute.To.Stay -> Unit

    }

}

/**
 * Each rail letter maps to the wall index where its posters start. null means no letter map is
 * set, and letterAt then returns null.
 */
internal fun getRailLetters(railLetters: MutableState<Map<Char, Int>?>): Map<Char, Int>? = railLetters.value

internal fun setRailLetters(railLetters: MutableState<Map<Char, Int>?>, value: Map<Char, Int>?) {

    railLetters.value = value

}

internal fun getRailFocusLetter(railFocusLetter: MutableState<Char?>): Char? = railFocusLetter.value

internal fun setRailFocusLetter(railFocusLetter: MutableState<Char?>, value: Char?) {

    railFocusLetter.value = value

}

internal fun getRailOpenRequest(railOpenRequest: MutableState<Int>): Int = railOpenRequest.value

internal fun setRailOpenRequest(railOpenRequest: MutableState<Int>, value: Int) {

    railOpenRequest.value = value

}

internal fun getRailJump(railJump: MutableState<Char?>): Char? = railJump.value

internal fun setRailJump(railJump: MutableState<Char?>, value: Char?) {

    railJump.value = value

}

internal fun getRailOpen(railOpen: MutableState<Boolean>): Boolean = railOpen.value

internal fun setRailOpen(railOpen: MutableState<Boolean>, value: Boolean) {

    railOpen.value = value

}

/** The rail letter a poster at [index] falls under — the nearest letter start
 *  at or before it. */
internal fun letterAt(
    railLetters: MutableState<Map<Char, Int>?>,
    index: Int,
): Char? =
    getRailLetters(railLetters)?.entries
        ?.filter { it.value <= index }
        ?.maxByOrNull { it.value }
        ?.key

internal fun getBladeOpen(bladeOpen: MutableState<Boolean>): Boolean = bladeOpen.value

internal fun setBladeOpen(bladeOpen: MutableState<Boolean>, value: Boolean) {

    bladeOpen.value = value

}

internal fun getBladeOpenRequest(bladeOpenRequest: MutableState<Int>): Int = bladeOpenRequest.value

internal fun setBladeOpenRequest(bladeOpenRequest: MutableState<Int>, value: Int) {

    bladeOpenRequest.value = value

}

internal fun getBladeOpenPanel(bladeOpenPanel: MutableState<BladePanel>): BladePanel = bladeOpenPanel.value

internal fun setBladeOpenPanel(bladeOpenPanel: MutableState<BladePanel>, value: BladePanel) {

    bladeOpenPanel.value = value

}

internal fun getBladePanel(bladePanel: MutableState<BladePanel>): BladePanel = bladePanel.value

internal fun setBladePanel(bladePanel: MutableState<BladePanel>, value: BladePanel) {

    bladePanel.value = value

}

internal fun getBladeFocusRow(bladeFocusRow: MutableState<Int>): Int = bladeFocusRow.value

internal fun setBladeFocusRow(bladeFocusRow: MutableState<Int>, value: Int) {

    bladeFocusRow.value = value

}

internal fun getGenreOptions(genreOptions: MutableState<List<String>>): List<String> = genreOptions.value

internal fun setGenreOptions(genreOptions: MutableState<List<String>>, value: List<String>) {

    genreOptions.value = value

}

/**
 * Records where the transport panel was raised from. When this is null, leaveTransportPanel falls
 * back to Raise.Sidebar.
 */
internal fun getBladeRaise(bladeRaise: MutableState<MusicTransport.Raise?>): MusicTransport.Raise? = bladeRaise.value

internal fun setBladeRaise(bladeRaise: MutableState<MusicTransport.Raise?>, value: MusicTransport.Raise?) {

    bladeRaise.value = value

}

/**
 * The list of transport acts stays null or stale until switchBladePanel opens the Transport panel
 * and recomputes it.
 */
internal fun getTransportActs(transportActs: MutableState<List<MusicTransport.Act>?>): List<MusicTransport.Act>? = transportActs.value

internal fun setTransportActs(transportActs: MutableState<List<MusicTransport.Act>?>, value: List<MusicTransport.Act>?) {

    transportActs.value = value

}

internal fun getBladeMusic(bladeMusic: MutableState<AudioPlayerState?>): AudioPlayerState? = bladeMusic.value

internal fun setBladeMusic(bladeMusic: MutableState<AudioPlayerState?>, value: AudioPlayerState?) {

    bladeMusic.value = value

}

internal fun getSearchSeed(searchSeed: MutableState<String>): String = searchSeed.value

internal fun setSearchSeed(searchSeed: MutableState<String>, value: String) {

    searchSeed.value = value

}

internal fun getKeyboardOpen(keyboardOpen: MutableState<Boolean>): Boolean = keyboardOpen.value

internal fun setKeyboardOpen(keyboardOpen: MutableState<Boolean>, value: Boolean) {

    keyboardOpen.value = value

}

/**
 * The Int counter for keyboard open requests is kept apart from the keyboardOpen Boolean. The same
 * split appears for the rail and the blade.
 */
internal fun getKeyboardOpenRequest(keyboardOpenRequest: MutableState<Int>): Int = keyboardOpenRequest.value

internal fun setKeyboardOpenRequest(keyboardOpenRequest: MutableState<Int>, value: Int) {

    keyboardOpenRequest.value = value

}

internal fun getKeyboard(keyboard: MutableState<BrowseKeyboardState>): BrowseKeyboardState = keyboard.value

internal fun setKeyboard(keyboard: MutableState<BrowseKeyboardState>, value: BrowseKeyboardState) {

    keyboard.value = value

}

/** Switches the blade to [panel] and focuses its first row. */
internal fun switchBladePanel(
    music: BrowseMusic?,
    bladeReqs: List<FocusRequester>,
    bladeFocusRow: MutableState<Int>,
    transportActs: MutableState<List<MusicTransport.Act>?>,
    bladePanel: MutableState<BladePanel>,
    panel: BladePanel,
) {

    // Focus goes to the first blade row before the panel changes. If bladeReqs is empty, the index
    // error is caught and only the state writes below take effect.
    runCatching { bladeReqs[0].requestFocus() }

    // The stored row is reset to 0 to match the row that just took focus.
    setBladeFocusRow(bladeFocusRow, 0)

    if (panel == BladePanel.Transport)

        // Acts are rebuilt only for Transport, from the current music state. null music passes
        // null to MusicTransport.acts. Other panels keep the previous list.
        setTransportActs(transportActs, MusicTransport.acts(music?.state))

    setBladePanel(bladePanel, panel)

}

/** Dismisses the transport panel and returns focus to the selected sidebar item. */
internal fun leaveTransportPanel(
    bladeRaise: MutableState<MusicTransport.Raise?>,
    navGen: MutableState<Int>,
    navTarget: MutableState<WallStep?>,
    navTransition: MutableState<Boolean>,
    sidebarReqs: List<FocusRequester>,
    selectedIndex: Int,
    anchorScope: CoroutineScope,
) {

    // The dismiss callbacks let MusicTransport step the wall, set the transition flag or refocus
    // the sidebar. The sidebar index is clamped: with 5 requesters, 7 becomes 4 and -1 becomes 0.
    // With no requesters, coerceIn(0, -1) throws, and runCatching swallows it.
    MusicTransport.dismiss(
        getBladeRaise(bladeRaise) ?: MusicTransport.Raise.Sidebar,
        MusicTransport.Dismiss(
            { stepWallFocus(navGen, navTarget, it) },
            { writeNavTransition(navTransition, it) },
            { runCatching { sidebarReqs[selectedIndex.coerceIn(0, sidebarReqs.lastIndex)].requestFocus() } },
        ) {

            // The final callback does not clear the transition flag inline. It hands the reset to
            // anchorScope as a launched coroutine.
            anchorScope.launch {

                writeNavTransition(navTransition, false)

            }

        },

    )

}

/**
 * Choosing the sort that is already active only re-enters the wall. A different sort marks a
 * transition, clears the focused wall index, and then reports the choice.
 */
internal fun applySort(
    sort: BrowseSort,
    onSortChange: (BrowseSort) -> Unit,
    zone: MutableState<BrowseZone>,
    firstPosterReq: FocusRequester,
    backCardReq: FocusRequester,
    navTransition: MutableState<Boolean>,
    focusedWallIndex: MutableState<Int>,
    chosen: BrowseSort,
) {

    if (chosen == sort) { enterWall(zone, firstPosterReq, backCardReq) ; return }

    writeNavTransition(navTransition, true)

    // -1 matches no poster index, so no cell counts as focused while the resorted list arrives.
    // Both flags are set before onSortChange, so anything the callback triggers sees them already
    // in place.
    writeFocusedWallIndex(focusedWallIndex, -1)

    onSortChange(chosen)

}
