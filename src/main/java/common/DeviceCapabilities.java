package common;

import android.os.Build;

public final class DeviceCapabilities {
    /** Whether the device has java.time, which ReminderScheduler.computeWakeCycles uses. */
    public static boolean isAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
