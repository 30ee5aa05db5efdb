/*
 * Fixed pair of an elapsed-realtime timestamp in milliseconds and the media period an analytics
 * event concerns.
 */
package analytics;

import media.MediaPeriodKey;

public final class EventTime {
    public final long realtimeMs;
    public final MediaPeriodKey periodId;

    public EventTime(long realtimeMs, MediaPeriodKey periodId) {
        this.realtimeMs = realtimeMs;
        this.periodId = periodId;
    }
}
