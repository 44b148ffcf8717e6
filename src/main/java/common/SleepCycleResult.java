package common;

/** The whole 90-minute sleep cycles slept. */
public final class SleepCycleResult {
    public final int cycles;

    public SleepCycleResult(int cycles) {
        this.cycles = cycles;
    }
}
