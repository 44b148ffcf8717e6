/*
 * Robolectric tests that drive the app through MainActivity, broadcasts and alarms the shadows
 * fire. They read the Compose semantics tree as text and click nodes through their OnClick action.
 * Results are checked in AppPrefs, TonightPlanStore, ShellProcessRegistry's map, the scheduled
 * alarms and the posted notifications. Each step ends with idle so that recomposition, effects and
 * posted work have run before the asserts.
 */
package com.mirotro.sleephelper

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.lifecycle.LifecycleRegistry
import com.mirotro.sleephelper.data.shell.TonightPlanStore
import common.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Calendar

/**
 * Must match the action prefix setAlarm builds.
 */
private const val ACTION = "com.mirotro.sleephelper.action."
private const val MINUTE = 60_000L
/**
 * Getters are read on each use, so they refer to the application of the running test.
 */
private val app get() = RuntimeEnvironment.getApplication()
private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
/**
 * Gives a fresh editor each time; callers commit it so the value is there before the next step.
 */
private val settings get() = AppPrefs.prefs.edit()

/** Opens MainActivity as the launcher does. */
private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

/**
 * Advances the paused main looper by 500 ms, running recompositions, LaunchedEffects and posted
 * work. This is far short of RING_MS, so a ringing alarm keeps going.
 */
private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

/**
 * The package is set so the app's own receivers get the broadcast.
 */
private fun broadcast(action: String) = app.sendBroadcast(Intent(action).setPackage(app.packageName)).also { idle() }

/**
 * Walks the tree depth-first and maps every node to its Text values joined by spaces. Nodes
 * without text map to an empty string.
 */
private fun Activity.nodes(): Map<SemanticsNode, String> {
    val all = mutableMapOf<SemanticsNode, String>()
    fun walk(node: SemanticsNode) {
        all[node] = node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ")
        node.children.forEach(::walk)
    }
    // The content view's first child hosts the composition, and its first child is the view that
    // implements ViewRootForTest.
    val compose = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
    walk((compose as ViewRootForTest).semanticsOwner.rootSemanticsNode)
    return all
}

private fun Activity.texts() = nodes().values.filter { it.isNotEmpty() }

/**
 * Nodes in this tree carry their merged text, so a time row reads like "label 22:30" and is
 * matched by its label's prefix. Only nodes with an OnClick action qualify, which skips titles.
 */
private fun Activity.click(text: String) {
    nodes().entries.first { it.value.startsWith(text) && SemanticsActions.OnClick in it.key.config }
        .key.config[SemanticsActions.OnClick].action!!()
    idle()
}

/**
 * Uses the default zone, as nextAt does.
 */
private fun minuteOfDay(epochMillis: Long) =
    Calendar.getInstance().apply { timeInMillis = epochMillis }.let { it[Calendar.HOUR_OF_DAY] * 60 + it[Calendar.MINUTE] }

private fun notificationText(id: Int) = notifications.getNotification(id).extras.getString("android.text")!!

/**
 * Records a night whose lights went out the given number of minutes ago, started 30 minutes before
 * that.
 */
private fun sleptFor(minutes: Long) = (System.currentTimeMillis() - minutes * MINUTE).let {
    TonightPlanStore.record(TonightPlanEntry(it - 30 * MINUTE, it))
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /** Also the README's start command: prints what the first screen shows. */
    @Test
    fun launcherShowsTheAppsScreen() {
        val texts = launch().get().texts()
        println(texts.joinToString("\n"))
        // On failure, the message lists every text shown.
        assertTrue(texts.toString(), "今晚的睡前流程" in texts && "提醒设置" in texts)
    }

    @Test
    fun settingsPageSavesAndSchedulesTheReminderAndRefreshesOnResume() {
        val screen = launch()
        val activity = screen.get()
        activity.click("睡前提醒")
        activity.click("提醒时间")
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(21, 15) }.getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(21 * 60 + 15, AppPrefs.time(AppPrefs.REMIND_TIME))
        // single holds because the wake setting is off, so scheduleNext cancelled the wake alarm.
        assertEquals(21 * 60 + 15, minuteOfDay(alarms.scheduledAlarms.single().triggerAtTime))
        activity.click("睡前提醒")
        // Turning the reminder off cancels it, leaving no alarm at all.
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // Written behind the page's back; only the resume below makes it show.
        settings.putInt(AppPrefs.WAKE_START, 5 * 60).commit()
        // The pause and resume fire ON_RESUME, whose observer bumps shown so the rows reread
        // prefs.
        screen.pause().resume()
        idle()
        assertTrue("起床窗口开始 05:00" in activity.texts())

        val lifecycle = activity.lifecycle as LifecycleRegistry
        val observers = lifecycle.observerCount
        // Replacing the content disposes the composition, and the effect's dispose removes the
        // observer.
        activity.setContent {}
        idle()
        assertEquals(observers - 1, lifecycle.observerCount)
    }

    @Test
    fun routineIsStoppedByTheButtonAndTheStopBroadcastAndRecordsTheNight() {
        val activity = launch().get()
        activity.click("开始")
        assertTrue(ShellProcessRegistry.processes.isNotEmpty())
        activity.click("停止")
        assertTrue(ShellProcessRegistry.processes.isEmpty())
        // One night is recorded, and it is within the week, so both key sets are equal.
        assertEquals(TonightPlanStore.loadRaw().keys, TonightPlanStore.loadWeek())

        // Opening with the reminder extra makes the routine's LaunchedEffect start the routine.
        launch(Intent(app, MainActivity::class.java).putExtra("extra_from_reminder", true))
        broadcast(ACTION + "OTHER")
        assertTrue(ShellProcessRegistry.processes.isNotEmpty())
        broadcast(ACTION + "STOP_BROADCAST")
        assertTrue(ShellProcessRegistry.processes.isEmpty())
        // Both runs start on the same evening, so they share a key and the second entry replaces
        // the first.
        assertEquals(1, TonightPlanStore.loadRaw().size)
    }

    @Test
    fun bedtimeReminderAdvisesRingsAndIsDismissed() {
        launch()
        sleptFor(60)
        val lightsOut = minuteOfDay(System.currentTimeMillis() - 60 * MINUTE)
        settings.putBoolean(AppPrefs.REMIND_ENABLED, true).commit()
        ReminderScheduler.instance.reschedule(app)
        // Fires the bedtime alarm at once, whatever time it was set for.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        idle()
        // With one night recorded, the mean lights-out time is that night's own time, as HH:mm.
        assertTrue("%02d:%02d".format(lightsOut / 60, lightsOut % 60) in notificationText(20261009))
        assertTrue(ReminderScheduler.wakeLock.isHeld)
        assertTrue(AppPrefs.prefs.getLong("remind_last_fired_at", 0) > 0)
        // After firing, the reminder is set again for a later time.
        assertTrue(alarms.scheduledAlarms.single().triggerAtTime > System.currentTimeMillis())

        broadcast(ACTION + "SLEEP_REMIND_DISMISS")
        assertNull(notifications.getNotification(20261009))
        // The dismiss broadcast has to leave the fields cleared, as AlarmRunnable.run does.
        assertNull(ReminderScheduler.wakeLock)
        assertNull(ReminderScheduler.pendingAlarm)
    }

    @Test
    fun smartWakeCountsCyclesAndWakesOnAWholeCycle() {
        launch()
        // 380 minutes is 4 whole cycles plus 20 minutes.
        sleptFor(4 * 90 + 20)
        // A window of one cycle always holds one time that completes whole cycles.
        settings.putBoolean(AppPrefs.WAKE_ENABLED, true).putInt(AppPrefs.WAKE_START, 6 * 60).commit()
        broadcast(ACTION + "SLEEP_WAKE")
        assertTrue("睡满 4 个" in notificationText(20261010))
        val at = alarms.scheduledAlarms.single().triggerAtTime
        // The next wake alarm falls a whole number of cycles after lights out.
        assertEquals(0, (at - TonightPlanStore.loadRaw().values.single().lightsOutAt) % (90 * MINUTE))
        // The window runs from 06:00 to the default end of 07:30.
        assertTrue(minuteOfDay(at) in 6 * 60..7 * 60 + 30)
    }

    @Test
    fun bootReschedulesBothAlarmsFromTheSettings() {
        launch()
        settings.putBoolean(AppPrefs.REMIND_ENABLED, true).putBoolean(AppPrefs.WAKE_ENABLED, true).commit()
        // Booting should set both the bedtime and the wake alarm from the stored settings.
        broadcast("android.intent.action.BOOT_COMPLETED")
        assertEquals(2, alarms.scheduledAlarms.size)
    }

    @Test
    fun withoutANightThereIsNoAdviceAndAWindowTooShortForACycleWakesAtItsStart() {
        launch()
        // With no night recorded, both the advice and the cycle count are null.
        assertNull(ReminderScheduler.instance.suggestBedtime(app))
        assertNull(ReminderScheduler.computeWakeCycles(app))

        // Lights out at 23:00 gives whole cycles at 05:00 and 06:30, none from 06:40 to 07:00.
        val lightsOut = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1); set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 0) }
        TonightPlanStore.record(TonightPlanEntry(0, lightsOut.timeInMillis))
        settings.putBoolean(AppPrefs.WAKE_ENABLED, true).putInt(AppPrefs.WAKE_START, 6 * 60 + 40).putInt(AppPrefs.WAKE_END, 7 * 60).commit()
        ReminderScheduler.scheduleNext(app)
        // The last whole cycle, at 06:30, falls before 06:40, so the alarm stays at the window's
        // start.
        assertEquals(6 * 60 + 40, minuteOfDay(alarms.scheduledAlarms.single().triggerAtTime))
    }
}
