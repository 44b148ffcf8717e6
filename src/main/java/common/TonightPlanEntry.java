package common;

/** One night of tonight's routine: when it started and when the lights went out (epoch ms). */
public final class TonightPlanEntry {
    public final long startedAt;
    public final long lightsOutAt;

    public TonightPlanEntry(long startedAt, long lightsOutAt) {
        this.startedAt = startedAt;
        this.lightsOutAt = lightsOutAt;
    }
}
