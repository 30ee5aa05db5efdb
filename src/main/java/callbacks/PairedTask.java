package callbacks;

import analytics.AnalyticsListener;
import analytics.EventTime;
import exo.DecoderStats;
import exo.ListenerSet;

public final class PairedTask implements ListenerSet.Event<AnalyticsListener> {
    public final Object target;
    /**
     * Declared as Object, so invoke casts it on each call.
     */
    public final Object payload;
    public final int kind;

    public PairedTask(Object target, Object payload, int kind) {
        this.target = target;
        this.payload = payload;
        this.kind = kind;
    }

    // Kind 13, the only kind used: video disabled at event time target, with counters payload.
    @Override
    public void invoke(AnalyticsListener listener) {
        // Both casts are unchecked: a target that is not an EventTime, or a payload that is not a
        // DecoderStats, throws ClassCastException when dispatched.
        listener.onVideoDisabled((EventTime) target, (DecoderStats) payload);
    }
}
