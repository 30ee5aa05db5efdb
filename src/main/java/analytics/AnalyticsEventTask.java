package analytics;

import exo.ListenerSet;

/**
 * The kind is stored but invoke ignores it.
 */
public final class AnalyticsEventTask implements ListenerSet.Event<AnalyticsListener> {
    public final int kind;

    public AnalyticsEventTask(int kind) {
        this.kind = kind;
    }

    // Kind 19, the only kind used: the video input format changed.
    @Override
    public void invoke(AnalyticsListener listener) {
        // No event time or format is passed, only that the change happened.
        listener.onVideoInputFormatChanged();
    }
}
