/* Tonight's running routine parts and their start times; stopping them records the night. */
package common;

import android.content.Context;

import com.mirotro.sleephelper.data.shell.TonightPlanStore;

import java.util.Collections;
import java.util.LinkedHashMap;

public final class ShellProcessRegistry {
    /**
     * Maps each part's name to its start time in epoch ms, in insertion order.
     */
    public static final LinkedHashMap<String, Long> processes = new LinkedHashMap<>();
    private static Context appContext;

    public static void start(Context context, String name) {
        // Kept as the application context so stopAll can reschedule without holding an activity.
        appContext = context.getApplicationContext();
        processes.putIfAbsent(name, System.currentTimeMillis());
    }

    public static void stopAll() {
        if (processes.isEmpty()) return;
        // The night starts at the earliest start time of any part, and lights out is now. The map
        // is not cleared here; release does that.
        TonightPlanStore.record(new TonightPlanEntry(Collections.min(processes.values()), System.currentTimeMillis()));
        ReminderScheduler.scheduleNext(appContext);
    }

    public static void release() {
        processes.clear();
    }
}
