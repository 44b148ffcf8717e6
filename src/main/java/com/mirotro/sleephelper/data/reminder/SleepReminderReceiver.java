/*
 * Runs when SLEEP_REMIND arrives. It ensures a high-importance, silent, vibrating channel exists
 * and posts a notification that opens MainActivity and carries a stop-ringing action handled by
 * SleepReminderDismissReceiver. It then arms ReminderScheduler.reminderAlarm, records the fire
 * time in AppPrefs and reschedules. The bedtime suggested by ReminderScheduler, if there is one,
 * is worked into the text.
 */
package com.mirotro.sleephelper.data.reminder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.mirotro.sleephelper.MainActivity;
import com.mirotro.sleephelper.R;

import common.AppPrefs;
import common.ReminderScheduler;
import common.SleepTimePair;
import kotlin.jvm.internal.Intrinsics;

/**
 * 到点触发的提醒接收者。
 *
 * 每次触发：发一条带「停止响铃」按钮的通知并启动闹铃；
 * 用户点「停止响铃」由 [SleepReminderDismissReceiver] 清掉通知 + 停铃声。
 */
@StabilityInferred(parameters = 0)
public final class SleepReminderReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        ReminderScheduler reminderScheduler = ReminderScheduler.instance;
        context.getClass();
        intent.getClass();
        if (!Intrinsics.areEqual(intent.getAction(), "com.mirotro.sleephelper.action.SLEEP_REMIND")) {
            return;
        }

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        try {
            // The older v1 channel is removed on every trigger. A failure there is swallowed, so
            // the v2 channel is still created.
            notificationManager.deleteNotificationChannel("sleep_reminder_v1");
        } catch (Throwable t) { }
        NotificationChannel channel = new NotificationChannel(
            "sleep_reminder_v2",
            "睡前提醒",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("到点提醒你开始今晚的睡前流程");
        // With a null sound the channel itself stays silent, and only vibration is enabled.
        channel.setSound(null, null);
        channel.enableVibration(true);
        channel.setShowBadge(true);
        // Creating a channel whose ID already exists keeps the user's changed settings, so
        // repeating this on every trigger does not reset them.
        notificationManager.createNotificationChannel(channel);

        Intent intent1 = new Intent(context, MainActivity.class);
        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent1.putExtra("extra_from_reminder", true);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // request code. FLAG_IMMUTABLE gives the explicit mutability flag that newer Android
        // versions require.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 20261009, intent1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent intent2 = new Intent(context, SleepReminderDismissReceiver.class);
        intent2.setAction("com.mirotro.sleephelper.action.SLEEP_REMIND_DISMISS");
        PendingIntent dismissPending = PendingIntent.getBroadcast(context, 20261010, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        SleepTimePair pair = reminderScheduler.suggestBedtime(context);
        String advice = null;
        // A pair of 22 and 5 gives "22:05" through %02d padding. With no pair, advice stays null
        // and the fallback text is used.
        if (pair != null) {
            advice = String.format("按你近 7 晚的入睡时间，建议 %02d:%02d 熄灯", pair.hour, pair.minute);
        }

        // PRIORITY_HIGH serves devices without channels. The big text is the advice
        // plus a full stop and the tap hint, or just the tap hint when there is no advice.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "sleep_reminder_v2").setSmallIcon(R.mipmap.ic_launcher).setContentTitle("该准备睡了").setContentText(advice != null ? advice : "开始今晚的睡前流程吧").setStyle(new NotificationCompat.BigTextStyle().bigText((advice != null ? advice.concat("。") : "").concat("点开可以直接开始今晚的流程。"))).setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_ALARM).setAutoCancel(true).setContentIntent(pendingIntent).addAction(0, "停止响铃", dismissPending);

        try {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            // Posting failures are swallowed, so the alarm is still armed and rescheduling still
            // runs.
            notificationManagerCompat.notify(20261009, builder.build());
        } catch (Throwable t2) { }

        ReminderScheduler.reminderAlarm.arm(context);

        long nowMs = System.currentTimeMillis();
        SharedPreferences sharedPreferences = AppPrefs.prefs;
        // If AppPrefs.prefs was never set, the timestamp and rescheduling are skipped and the
        // method ends by throwing.
        if (sharedPreferences != null) {
            sharedPreferences.edit().putLong("remind_last_fired_at", nowMs).apply();
            reminderScheduler.reschedule(context);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
        }
    }
}
