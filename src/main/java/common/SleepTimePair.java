package common;

/** A time of day: hour and minute. */
public final class SleepTimePair {
    public final Object hour;
    public final Object minute;

    public SleepTimePair(Object hour, Object minute) {
        this.hour = hour;
        this.minute = minute;
    }
}
