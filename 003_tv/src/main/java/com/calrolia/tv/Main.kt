package com.calrolia.tv

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.designsystem.CalroliaTheme
import com.calrolia.tv.home.HomeMenu
import com.calrolia.tv.home.HomeScreen
import java.io.File

/** The user's config folder for Calrolia: $XDG_CONFIG_HOME/calrolia, else ~/.config/calrolia. */
fun configDir(): File =
    File(System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() } ?: "${System.getProperty("user.home")}/.config", "calrolia")

/** The settings store, one DataStore file in the config folder. */
fun openPrefs(dir: File = configDir()): AppPrefs =
    AppPrefs(PreferenceDataStoreFactory.create { File(dir.apply { mkdirs() }, "calrolia.preferences_pb") })

fun main() = application {
    val prefs = remember { openPrefs() }
    var visible by remember { mutableStateOf(true) }
    var closeToTray by remember { mutableStateOf(false) }
    LaunchedEffect(prefs) { prefs.closeToTrayFlow.collect { closeToTray = it } }

    if (closeToTray && !visible) {
        Tray(icon = ColorPainter(CalroliaColors.Crimson), tooltip = "Calrolia", onAction = { visible = true }) {
            Item("Open Calrolia", onClick = { visible = true })
            Item("Quit", onClick = ::exitApplication)
        }
    }
    Window(
        onCloseRequest = { if (closeToTray) visible = false else exitApplication() },
        visible = visible,
        title = "Calrolia",
        state = rememberWindowState(width = 1280.dp, height = 720.dp),
    ) {
        CalroliaTheme {
            HomeScreen(
                libraries = HomeMenu.hub(HomeMenu.HubPhase.Ready, hasLibraries = false, downloadsHeld = false, update = false),
                onSelectLibrary = {},
            )
        }
    }
}
