/*
 * Runs on the SLEEP_WAKE broadcast. It creates the smart-wake channel and computes completed sleep
 * cycles only when DeviceCapabilities reports them available, then builds the title and body from
 * that result. It posts a notification that opens MainActivity with a stop-ringing action for
 * SleepReminderDismissReceiver, then arms ReminderScheduler.reminderAlarm and schedules the next
 * wake. Unlike the bedtime reminder, it writes no timestamp to preferences.
 */
package com.mirotro.sleephelper.data.reminder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.mirotro.sleephelper.MainActivity;
import com.mirotro.sleephelper.R;

import common.DeviceCapabilities;
import common.ReminderScheduler;
import common.SleepCycleResult;
import kotlin.jvm.internal.Intrinsics;

/** "智能唤醒"触发接收者：发一条带停铃按钮的高优先级通知。 */
@StabilityInferred(parameters = 0)
public final class SleepWakeReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        context.getClass();
        intent.getClass();
        // Any action other than SLEEP_WAKE leaves with no side effects.
        if (!Intrinsics.areEqual(intent.getAction(), "com.mirotro.sleephelper.action.SLEEP_WAKE")) {
            return;
        }

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

        NotificationChannel channel = new NotificationChannel(
            "sleep_wake_v1",
            "智能唤醒",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("在你设定的起床窗口内，挑一个睡满整数个睡眠周期的时刻叫你");
        // The channel is silent, vibrates, and shows no badge.
        channel.setSound(null, null);
        channel.enableVibration(true);
        channel.setShowBadge(false);
        notificationManager.createNotificationChannel(channel);

        // cycleResult stays null when the capability check fails or the computation yields
        // nothing. Both texts then fall back to the same fixed sentence.
        SleepCycleResult cycleResult = null;
        if (DeviceCapabilities.isAvailable()) {
            cycleResult = ReminderScheduler.computeWakeCycles(context);
        }

        Intent intent1 = new Intent(context, MainActivity.class);
        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // This open intent uses a request code distinct from the bedtime reminder's, so
        // FLAG_UPDATE_CURRENT does not overwrite that one's extra_from_reminder extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 20261011, intent1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent intent2 = new Intent(context, SleepReminderDismissReceiver.class);
        intent2.setAction("com.mirotro.sleephelper.action.SLEEP_WAKE_DISMISS");
        PendingIntent dismissPending = PendingIntent.getBroadcast(context, 20261012, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Both strings put cycleResult.cycles between a pair of fixed phrases.
        String bodyText = cycleResult != null
            ? "按 90 分钟睡眠周期推算，你刚好睡满 " + cycleResult.cycles + " 个周期。这是按时长推算的，不是监测到你在浅睡。"
            : "到起床窗口了。";
        String titleText = cycleResult != null
            ? "睡满 " + cycleResult.cycles + " 个睡眠周期，现在醒来最不容易昏沉"
            : bodyText;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "sleep_wake_v1").setSmallIcon(R.mipmap.ic_launcher).setContentTitle("该起床了").setContentText(titleText).setStyle(new NotificationCompat.BigTextStyle().bigText(bodyText)).setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_ALARM).setAutoCancel(true).setContentIntent(pendingIntent).addAction(0, "停止响铃", dismissPending);

        try {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            // It is posted as 20261010, the ID the dismiss receiver cancels for
            // SLEEP_WAKE_DISMISS. A failure here still lets the alarm arm and the next wake be
            // scheduled.
            notificationManagerCompat.notify(20261010, builder.build());
        } catch (Throwable t) { }

        ReminderScheduler.reminderAlarm.arm(context);
        ReminderScheduler.scheduleNext(context);
    }
}
