/*
 * Runs the player's subtitle finder as a small state machine. A keyed effect asks the concierge
 * for its setup status and, once the service is ready, searches in the chosen language; it writes
 * the status line, the install offer and the option list that the column draws. Pressing the
 * language chip or finishing an install changes one of the effect's keys, so the effect starts
 * over and clears the old results first. Install and fetch presses run in the composition's
 * coroutine scope, and a fetch that reports ARRIVED re-reads the item's tracks to give onArrived
 * the new one.
 */
package com.calrolia.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.data.SubtitleTrack
import com.calrolia.tv.player.SUBTITLES_CAPTION
import com.calrolia.tv.player.SubtitleFetchOutcome
import com.calrolia.tv.player.SubtitleLanguages
import com.calrolia.tv.player.SubtitleOption
import com.calrolia.tv.source.jellyfin.SubtitleConcierge
import com.calrolia.tv.source.jellyfin.SubtitleSetupState
import kotlinx.coroutines.launch

/**
 * The player's "Find subtitles" panel for [itemId]: asks the server whether it can look (and
 * offers to install its subtitle service when it has none), searches in a language the person
 * steps through, and has the server download the one picked. [onArrived] gets the new track
 * once the server lists it; [resolveSubtitles] reads the item's subtitle tracks as they stand.
 */
@Composable
fun FindSubtitlesPanel(
    concierge: SubtitleConcierge,
    itemId: String,
    resolveSubtitles: suspend () -> List<SubtitleTrack>,
    onArrived: (SubtitleTrack) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Tied to this panel's composition, so an install or fetch still running when the panel closes
    // is cancelled and never reaches onArrived.
    val scope = rememberCoroutineScope()
    var language by remember { mutableStateOf(SubtitleLanguages.DEFAULT) }
    // Nullable because a search result's message fills it; a null draws no status text.
    var line by remember { mutableStateOf<String?>("Asking your server…") }
    var canInstall by remember { mutableStateOf(false) }
    var options by remember { mutableStateOf(emptyList<SubtitleOption>()) }
    // Bumped to ask again: after an install, or in another language.
    var ask by remember { mutableStateOf(0) }

    // Keyed by ask and language, so a change cancels the running ask; a slow answer for the
    // previous language cannot overwrite the new language's results.
    LaunchedEffect(ask, language) {
        // Cleared before the status call is awaited, so the old options and install chip do not
        // stay on screen during the new ask.
        options = emptyList()
        canInstall = false
        line = "Asking your server…"
        val setup = concierge.status()
        // Any state other than READY ends here without a search; the install chip appears only for
        // NO_PROVIDER when the server also reports that it can install.
        if (setup.state != SubtitleSetupState.READY) {
            canInstall = setup.state == SubtitleSetupState.NO_PROVIDER && setup.canInstall
            line = setup.settingsLine() ?: "Couldn't reach your server to look. Try again in a moment."
            return@LaunchedEffect
        }
        // The search runs only after status() has answered READY, in the language the chip shows
        // now.
        val found = concierge.search(itemId, language)
        options = found.options
        line = found.message()
    }

    Column(modifier.width(520.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xF0141414)).padding(16.dp)) {
        Text("Find subtitles", color = Color.White, fontSize = 24.sp)
        // Each press steps to the next language, which restarts the effect above with a new
        // search.
        PromptChip("Language: ${SubtitleLanguages.label(language)}", Modifier.padding(vertical = 8.dp)) { language = SubtitleLanguages.next(language) }
        line?.let { Text(it, color = Color(0xCCC5C5C5), fontSize = 18.sp, modifier = Modifier.padding(vertical = 8.dp)) }
        if (canInstall) {
            PromptChip("Install the subtitle service on your server", Modifier.padding(vertical = 4.dp)) {
                scope.launch {
                    line = "Installing…"
                    // Success bumps ask so the status is read again and the search runs once the
                    // service is ready; on failure canInstall stays set, so the chip remains and
                    // the person can press it again.
                    runCatching { concierge.install() }.onFailure { line = "Couldn't install it. Try again in a moment." }.onSuccess { ask++ }
                }
            }
        }
        options.forEach { option ->
            PromptChip(option.label(), Modifier.padding(vertical = 4.dp)) {
                scope.launch {
                    line = "Your server is fetching it…"
                    // The server downloads the option by its id; the line shows the outcome's
                    // message, whatever the outcome.
                    val fetched = concierge.fetch(itemId, option.id)
                    line = fetched.message()
                    // The outcome gives only a stream index, so the item's tracks are re-read and
                    // the one with that server index goes to onArrived. If that read fails or no
                    // track matches, nothing arrives.
                    if (fetched.outcome != SubtitleFetchOutcome.ARRIVED) return@launch
                    runCatching { resolveSubtitles() }.getOrNull()
                        ?.firstOrNull { it.serverIndex == fetched.streamIndex }
                        ?.let(onArrived)
                }
            }
        }
        // The caption is drawn only under a list of options.
        if (options.isNotEmpty()) Text(SUBTITLES_CAPTION, color = Color(0x99C5C5C5), fontSize = 14.sp, modifier = Modifier.padding(vertical = 8.dp))
        PromptChip("Close", Modifier.padding(top = 8.dp), onClose)
    }
}
