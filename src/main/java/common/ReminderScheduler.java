/*
 * The bedtime reminder and smart wake alarms, their advice from TonightPlanStore's nights, and
 * the ringing that reminderAlarm.arm starts.
 */
package common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.mirotro.sleephelper.data.reminder.SleepReminderReceiver;
import com.mirotro.sleephelper.data.reminder.SleepWakeReceiver;
import com.mirotro.sleephelper.data.shell.TonightPlanStore;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Map;

/**
 * The ringing state lives in static fields shared with AlarmRunnable. instance and reminderAlarm
 * are single shared objects that callers use directly.
 */
public final class ReminderScheduler {
    public static final ReminderScheduler instance = new ReminderScheduler();
    public static final ReminderAlarm reminderAlarm = new ReminderAlarm();
    /**
     * pendingAlarm, handler, player and wakeLock are set together in arm and cleared together by
     * AlarmRunnable.run.
     */
    public static AlarmRunnable pendingAlarm;
    public static Handler handler;
    public static MediaPlayer player;
    public static PowerManager.WakeLock wakeLock;

    /**
     * 90 minutes is 5,400,000 ms.
     */
    static final long CYCLE_MS = 90 * 60_000L;
    /**
     * Also the wake lock's timeout, so the lock ends with the ring length even if the runnable
     * does not run.
     */
    static final long RING_MS = 60_000L;

    /**
     * Called after each settings change. It sets or cancels the bedtime alarm, then plans the wake
     * alarm again.
     */
    public void reschedule(Context context) {
        boolean on = AppPrefs.prefs.getBoolean(AppPrefs.REMIND_ENABLED, false);
        setAlarm(context, SleepReminderReceiver.class, "SLEEP_REMIND", on ? nextAt(AppPrefs.time(AppPrefs.REMIND_TIME)) : 0);
        scheduleNext(context);
    }

    /** The latest time in the next wake window that completes whole cycles, else its start. */
    public static void scheduleNext(Context context) {
        // Stays 0 when smart wake is off, and setAlarm then cancels the wake alarm.
        long at = 0;
        if (AppPrefs.prefs.getBoolean(AppPrefs.WAKE_ENABLED, false)) {
            int startMinute = AppPrefs.time(AppPrefs.WAKE_START);
            at = nextAt(startMinute);
            // floorMod handles windows that cross midnight: start 23:30 (1410) and end 00:30 (30)
            // give (30 - 1410) mod 1440 = 60 minutes. An end equal to the start gives a window of
            // length 0.
            long end = at + Math.floorMod(AppPrefs.time(AppPrefs.WAKE_END) - startMinute, 1440) * 60_000L;
            TonightPlanEntry last = lastNight();
            // Only a lights-out before the window's start is used.
            if (last != null && last.lightsOutAt < at) {
                // Integer division drops the partial cycle. With lights out at 23:00 and a window
                // from 06:30 to 07:30, end is 510 minutes later; 510 / 90 = 5 cycles = 450
                // minutes, which lands at 06:30.
                long fits = last.lightsOutAt + (end - last.lightsOutAt) / CYCLE_MS * CYCLE_MS;
                // A fit before the window's start means no whole-cycle time lies in the window, so
                // the alarm stays at the start.
                if (fits >= at) at = fits;
            }
        }
        setAlarm(context, SleepWakeReceiver.class, "SLEEP_WAKE", at);
    }

    /** The mean lights-out time of the last 7 nights, or null when none is recorded. */
    public SleepTimePair suggestBedtime(Context context) {
        // Averages only the week's nights that also have an entry in raw.
        Map<String, TonightPlanEntry> raw = TonightPlanStore.loadRaw();
        long sum = 0;
        int count = 0;
        for (String night : TonightPlanStore.loadWeek()) {
            TonightPlanEntry entry = raw.get(night);
            if (entry == null) continue;
            int minute = LocalTime.from(Instant.ofEpochMilli(entry.lightsOutAt).atZone(ZoneId.systemDefault())).toSecondOfDay() / 60;
            // Times after midnight count as later than those of the evening before.
            sum += minute < 12 * 60 ? minute + 1440 : minute;
            count++;
        }
        // Returning here also avoids dividing by zero.
        if (count == 0) return null;
        // The modulo brings evening-shifted means back into the day, so 1470 becomes 30, which is
        // 00:30.
        int mean = (int) (sum / count % 1440);
        return new SleepTimePair(mean / 60, mean % 60);
    }

    /** The whole 90-minute cycles since the last lights-out, or null when none is recorded. */
    public static SleepCycleResult computeWakeCycles(Context context) {
        TonightPlanEntry last = lastNight();
        if (last == null) return null;
        // Lights out 380 minutes ago gives 22,800,000 / 5,400,000 = 4 whole cycles.
        long slept = Duration.between(Instant.ofEpochMilli(last.lightsOutAt), Instant.now()).toMillis();
        return new SleepCycleResult((int) (slept / CYCLE_MS));
    }

    /**
     * Searches every stored night, not just the week. On equal lightsOutAt values, the first in
     * map order is kept.
     */
    private static TonightPlanEntry lastNight() {
        TonightPlanEntry last = null;
        for (TonightPlanEntry entry : TonightPlanStore.loadRaw().values()) {
            if (last == null || entry.lightsOutAt > last.lightsOutAt) last = entry;
        }
        return last;
    }

    /**
     * Returns today at that minute in the default zone, or tomorrow if that moment is now or past.
     * At 23:00, 22 * 60 + 30 gives tomorrow's 22:30.
     */
    private static long nextAt(int minuteOfDay) {
        long now = System.currentTimeMillis();
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
        at.set(Calendar.MINUTE, minuteOfDay % 60);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        if (at.getTimeInMillis() <= now) at.add(Calendar.DAY_OF_MONTH, 1);
        return at.getTimeInMillis();
    }

    /** At 0 the alarm is cancelled. */
    private static void setAlarm(Context context, Class<?> receiver, String action, long at) {
        Intent intent = new Intent(context, receiver).setAction("com.mirotro.sleephelper.action." + action);
        // The same receiver, action and request code give the same PendingIntent each time. A new
        // time therefore replaces the alarm rather than adding one, and cancel finds it.
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        if (at == 0) alarmManager.cancel(operation);
        else alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, operation);
    }

    public static final class ReminderAlarm {
        public void arm(Context context) {
            // A pending ringing is stopped at once and its delayed stop removed, so the old player
            // and lock are released before their fields are overwritten.
            if (pendingAlarm != null) {
                handler.removeCallbacks(pendingAlarm);
                pendingAlarm.run();
            }
            wakeLock = context.getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sleephelper:alarm");
            // The timeout releases the CPU lock after RING_MS even if nothing else does.
            wakeLock.acquire(RING_MS);
            player = new MediaPlayer();
            try {
                player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
                player.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                player.setLooping(true);
                // prepare is synchronous, so start can follow directly; a failure anywhere skips
                // to the catch and leaves the rest of the arming in place.
                player.prepare();
                player.start();
            } catch (Exception e) {
                // Without a sound the notification still vibrates.
            }
            // The main looper runs the stop on the main thread, whichever thread armed the alarm.
            handler = new Handler(Looper.getMainLooper());
            pendingAlarm = new AlarmRunnable();
            handler.postDelayed(pendingAlarm, RING_MS);
        }
    }
}
