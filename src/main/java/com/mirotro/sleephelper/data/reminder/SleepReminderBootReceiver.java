/*
 * Listens for boot, package replacement, clock and time-zone changes and fast-boot power-on
 * broadcasts, and for each of them asks the shared ReminderScheduler to reschedule reminders. Any
 * other action, or a null action, is ignored.
 */
package com.mirotro.sleephelper.data.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.compose.runtime.internal.StabilityInferred;

import common.ReminderScheduler;

/** 开机 / 时间变化 / 重装 → 重新排期提醒。 */
@StabilityInferred(parameters = 0)
public final class SleepReminderBootReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The two getClass calls throw NullPointerException on a null context or intent before any
        // work is done.
        context.getClass();
        intent.getClass();
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "android.intent.action.BOOT_COMPLETED":
                case "android.intent.action.MY_PACKAGE_REPLACED":
                case "android.intent.action.TIME_SET":
                case "android.intent.action.TIMEZONE_CHANGED":
                // Both QUICKBOOT_POWERON spellings are matched alongside BOOT_COMPLETED.
                case "android.intent.action.QUICKBOOT_POWERON":
                case "com.htc.intent.action.QUICKBOOT_POWERON":
                    ReminderScheduler.instance.reschedule(context);
                    return;
            }
        }
    }
}
