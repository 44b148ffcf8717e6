/* The reminder settings; each change is saved in AppPrefs and rescheduled. */
package com.mirotro.sleephelper.ui.screens.sleep

import android.Manifest
import android.app.TimePickerDialog
import android.content.SharedPreferences
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import common.AppPrefs
import common.ReminderScheduler
import observer.ReminderLifecycleObserver

/**
 * The rows read their values straight from prefs while composing. The shown counter is bumped
 * after a save, a permission result or a resume; that recomposes the page, so the rows reread
 * prefs and the notification state is checked again.
 */
@Composable
fun ReminderSettingsPage() {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Only read as the key of mayNotify. That read makes this composable recompose on every
    // increment.
    var shown by remember { mutableIntStateOf(0) }
    val prefs = AppPrefs.prefs
    // The notification check is refreshed only when shown changes, for example after the user
    // returns from the system settings.
    val mayNotify = remember(shown) { NotificationManagerCompat.from(context).areNotificationsEnabled() }
    // Granted or denied, the result only bumps shown so that areNotificationsEnabled is read
    // again.
    val askToNotify = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { shown++ }
    // The edit is applied before reschedule because reschedule reads AppPrefs.prefs. apply updates
    // the in-memory values before it returns. The final increment redraws the rows with the stored
    // values.
    fun save(change: SharedPreferences.Editor.() -> Unit) {
        prefs.edit().apply(change).apply()
        ReminderScheduler.instance.reschedule(context)
        shown++
    }
    // Keyed on the lifecycle owner: a new owner disposes the old observer before the new one is
    // added. The returned result runs when the page leaves composition.
    DisposableEffect(lifecycleOwner) {
        // Each ON_RESUME bumps shown, so values changed while the page was hidden show on return.
        val observer = ReminderLifecycleObserver { shown++ }
        lifecycleOwner.lifecycle.addObserver(observer)
        RemoveObserverOnDispose(lifecycleOwner, observer)
    }

    Text("提醒设置", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 24.dp))
    SwitchRow("睡前提醒", prefs.getBoolean(AppPrefs.REMIND_ENABLED, false)) { on -> save { putBoolean(AppPrefs.REMIND_ENABLED, on) } }
    // AppPrefs.time supplies a default when nothing is stored, such as 22:30 for the reminder.
    TimeRow("提醒时间", AppPrefs.time(AppPrefs.REMIND_TIME)) { minute -> save { putInt(AppPrefs.REMIND_TIME, minute) } }
    SwitchRow("智能唤醒", prefs.getBoolean(AppPrefs.WAKE_ENABLED, false)) { on -> save { putBoolean(AppPrefs.WAKE_ENABLED, on) } }
    TimeRow("起床窗口开始", AppPrefs.time(AppPrefs.WAKE_START)) { minute -> save { putInt(AppPrefs.WAKE_START, minute) } }
    TimeRow("起床窗口结束", AppPrefs.time(AppPrefs.WAKE_END)) { minute -> save { putInt(AppPrefs.WAKE_END, minute) } }
    Text(if (mayNotify) "通知：已允许" else "通知：未允许，提醒不会弹出", modifier = Modifier.padding(vertical = 8.dp))
    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Below that, just the
    // status text shows.
    if (!mayNotify && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Button(onClick = { askToNotify.launch(Manifest.permission.POST_NOTIFICATIONS) }) { Text("允许通知") }
    }
}

@Composable
private fun SwitchRow(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is the toggle target and reports Role.Switch. Because the Switch has a null
    // onCheckedChange, it takes no clicks of its own.
    Row(
        Modifier.fillMaxWidth().toggleable(on, role = Role.Switch, onValueChange = onChange).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label)
        Switch(checked = on, onCheckedChange = null)
    }
}

/** A time of day in minutes, changed with a time picker. */
@Composable
private fun TimeRow(label: String, minute: Int, onChange: (Int) -> Unit) {
    val context = LocalContext.current
    Row(
        Modifier.fillMaxWidth().clickable {
            // The picker opens on the stored time in 24-hour mode. The chosen time is turned back
            // into minutes: 21:15 gives 21 * 60 + 15 = 1275.
            TimePickerDialog(context, { _, hour, newMinute -> onChange(hour * 60 + newMinute) }, minute / 60, minute % 60, true).show()
        }.padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label)
        // 1275 shows as 21:15, and zero padding keeps 300 as 05:00.
        Text("%02d:%02d".format(minute / 60, minute % 60))
    }
}
