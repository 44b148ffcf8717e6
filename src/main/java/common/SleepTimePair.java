package common;

/** A time of day: hour and minute. */
public final class SleepTimePair {
    public final int hour;
    public final int minute;

    public SleepTimePair(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }
}
