/* The app's screen: tonight's routine, then the reminder settings, clear of the system bars. */
package com.mirotro.sleephelper

import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.mirotro.sleephelper.ui.screens.sleep.ReminderSettingsPage
import common.ShellProcessRegistry

/**
 * Stacks the routine above the reminder settings in one column. systemBarsPadding comes before
 * verticalScroll, so the scrolling area itself stays clear of the bars. The 16 dp padding follows
 * the scroll, so it sits inside the scrolled content.
 */
@Composable
fun SleepHelperApp() {
    MaterialTheme(colorScheme = darkColorScheme()) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.systemBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp)) {
                TonightRoutine()
                ReminderSettingsPage()
            }
        }
    }
}

/**
 * Shows whether tonight's routine runs and starts or stops it through ShellProcessRegistry, whose
 * static processes map outlives this composable.
 */
@Composable
private fun TonightRoutine() {
    val context = LocalContext.current
    // Seeded from the registry, so a routine that is still running when the screen is composed
    // again shows as running. The map is not Compose state, so registry changes made elsewhere do
    // not update this flag; only this composable's own calls do.
    var running by remember { mutableStateOf(ShellProcessRegistry.processes.isNotEmpty()) }
    // The bedtime notification opens the app with extra_from_reminder: the routine starts once.
    var startedFromReminder by rememberSaveable { mutableStateOf(false) }
    // LaunchedEffect(Unit) runs each time the routine enters composition. A recreated activity
    // keeps the same intent, and the saved flag stops it from starting the routine a second time.
    LaunchedEffect(Unit) {
        // Through the safe cast, a context that is not an Activity, or an intent without the
        // extra, reads as false.
        if (!startedFromReminder && (context as? Activity)?.intent?.getBooleanExtra("extra_from_reminder", false) == true) {
            startedFromReminder = true
            // start uses putIfAbsent, so a routine that is already running keeps its first start
            // time.
            ShellProcessRegistry.start(context, "routine")
            running = true
        }
    }
    Text("今晚的睡前流程", style = MaterialTheme.typography.titleLarge)
    Text(if (running) "进行中，熄灯时按停止" else "未开始")
    Button(onClick = {
        if (running) {
            // stopAll records the night while the start times are still in the map, so release has
            // to come after it. release empties the map, which stopAll leaves filled.
            ShellProcessRegistry.stopAll()
            ShellProcessRegistry.release()
        } else {
            // The flip below runs after either branch, so the status text and the button label
            // follow the new state.
            ShellProcessRegistry.start(context, "routine")
        }
        running = !running
    }) { Text(if (running) "停止" else "开始") }
}
