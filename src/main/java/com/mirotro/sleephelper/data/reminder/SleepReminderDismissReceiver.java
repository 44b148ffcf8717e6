/*
 * Handles the two stop-ringing notification actions. It maps the action to a notification ID,
 * clears the alarm state held in ReminderScheduler's static fields (pending callback, handler,
 * media player, wake lock), and then cancels that notification. Unknown or null actions return
 * before anything is touched.
 */
package com.mirotro.sleephelper.data.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.core.app.NotificationManagerCompat;

import common.AlarmRunnable;
import common.ReminderScheduler;

/**
 * 通知里的"停止响铃"按钮：停止闹铃并取消对应的通知。
 */
@StabilityInferred(parameters = 0)
public final class SleepReminderDismissReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        context.getClass();
        intent.getClass();
        int nid;
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "com.mirotro.sleephelper.action.SLEEP_REMIND_DISMISS":
                    // SleepReminderReceiver posts with 20261009, and SleepWakeReceiver posts with
                    // 20261010.
                    nid = 20261009;
                    break;
                case "com.mirotro.sleephelper.action.SLEEP_WAKE_DISMISS":
                    nid = 20261010;
                    break;
                default:
                    return;
            }
        } else {
            return;
        }
        AlarmRunnable alarmRunnable = ReminderScheduler.pendingAlarm;
        // The callback is removed before the handler field is nulled, because after that it could
        // no longer be unscheduled.
        if (alarmRunnable != null) {
            Handler handler = ReminderScheduler.handler;
            if (handler != null) {
                handler.removeCallbacks(alarmRunnable);
            }
        }
        ReminderScheduler.pendingAlarm = null;
        ReminderScheduler.handler = null;
        try {
            MediaPlayer mp = ReminderScheduler.player;
            if (mp != null) {
                // stop is called only while playing. Each step sits in its own try, so a failure
                // in one still lets the later steps and field resets run.
                if (mp.isPlaying()) mp.stop();
                mp.release();
            }
        } catch (Throwable t) { }
        ReminderScheduler.player = null;
        try {
            PowerManager.WakeLock wl = ReminderScheduler.wakeLock;
            // Releasing a wake lock that is not held throws, hence the isHeld check.
            if (wl != null && wl.isHeld()) wl.release();
        } catch (Throwable t2) { }
        ReminderScheduler.wakeLock = null;
        try {
            NotificationManagerCompat.from(context).cancel(nid);
        } catch (Throwable t3) { }
    }
}
