/* The app's settings and records, set by SleepHelperApplication at start. */
package common;

import android.content.SharedPreferences;

public final class AppPrefs {
    public static SharedPreferences prefs;

    public static final String REMIND_ENABLED = "remind_enabled";
    /** Times are minutes of the day. */
    public static final String REMIND_TIME = "remind_time";
    public static final String WAKE_ENABLED = "wake_enabled";
    public static final String WAKE_START = "wake_start";
    public static final String WAKE_END = "wake_end";

    public static int time(String key) {
        int fallback = key.equals(REMIND_TIME) ? 22 * 60 + 30 : key.equals(WAKE_START) ? 6 * 60 + 30 : 7 * 60 + 30;
        return prefs.getInt(key, fallback);
    }
}
