/*
 * Stamps analytics events with the elapsed-realtime clock and a media period, then fans each event
 * out to the listeners in its listener set.
 */
package analytics;

import android.os.SystemClock;
import exo.ListenerSet;
import media.MediaPeriodKey;

public final class AnalyticsDispatcher {
    public final ListenerSet<AnalyticsListener> listeners = new ListenerSet<>();
    public final PeriodTracker periodTracker = new PeriodTracker();

    public EventTime currentEventTime() {
        // The playing period stays null until something assigns it to the tracker, so such event
        // times carry no period.
        return eventTimeFor(periodTracker.playingPeriodId);
    }

    public EventTime eventTimeFor(MediaPeriodKey periodId) {
        return new EventTime(SystemClock.elapsedRealtime(), periodId);
    }

    // The event time travels inside the event where the listener needs it.
    public void sendEvent(EventTime eventTime, int eventId, ListenerSet.Event<AnalyticsListener> event) {
        listeners.sendEvent(eventId, event);
    }
}
