/*
 * Stops and releases the player and the wake lock that ReminderAlarm.arm stored in
 * ReminderScheduler's static fields, then clears all four fields so a later arm starts fresh. It
 * runs from the main-thread handler after RING_MS, or directly when arm is called while a ringing
 * is pending.
 */
package common;

import android.media.MediaPlayer;
import android.os.PowerManager;

/** Ends the ringing that ReminderScheduler.reminderAlarm.arm started. */
public final class AlarmRunnable implements Runnable {
    @Override
    public void run() {
        MediaPlayer mp = ReminderScheduler.player;
        try {
            if (mp != null) {
                if (mp.isPlaying()) mp.stop();
                mp.release();
            }
        } catch (Throwable t) { }
        PowerManager.WakeLock wl = ReminderScheduler.wakeLock;
        if (wl != null && wl.isHeld()) wl.release();
        ReminderScheduler.player = null;
        ReminderScheduler.wakeLock = null;
        ReminderScheduler.pendingAlarm = null;
        ReminderScheduler.handler = null;
    }
}
